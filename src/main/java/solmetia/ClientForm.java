/*
 * Starts the desktop client. main parses arguments and either runs the command-line WebInterface
 * or loads predefined tunnels and builds the window on the Swing event thread. The constructor
 * adds four tabs, shows the frame unless windowHidden is set, starts a ClientThread serving the
 * mappings when isNotMacOs is set, and registers macOS menu handlers. startUpdater then connects a
 * LogUpdater polling FontTable.sink to the stats panel, so it must run after the constructor has
 * set statsPanel. Closing the window stops the mappings and exits the process.
 */
package solmetia;

import app.util.IniSettings;
import app.util.LogUpdater;
import app.util.Settings;
import client.WebInterface;
import ui.FontTable;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ClientForm extends JFrame
{

	/**
	 * Null until startUpdater creates one and again after stopUpdater; startUpdater checks it so
	 * it never starts a second thread.
	 */
	private LogUpdater updater;
	public ClientThread proxyThread;
	public JTabbedPane tabs = new JTabbedPane();
	public PortMappingPanel mappingPanel;
	private TrafficStatsPanel statsPanel;
	/**
	 * Tab captions, indexed in the order the constructor adds the panels.
	 */
	private String tabTitles[] = {
			"Stats", "Mapping", "Web", "About"
	};
	static String DEFAULT_HOST = "proxyclient.example";
	static String INVALID_PORT_MESSAGE = "Invalid port number...";
	public int frameWidth;
	public int frameHeight;
	public static final String VERSION = "swing ui 0.3";
	
	/**
	 * Starts at most one updater, and none when windowHidden is set. At the lowest priority,
	 * polling yields to the UI and the proxy.
	 */
	public void startUpdater()
	{
		if (updater != null)
			return;
		if (Settings.windowHidden)
			return;
		updater = new LogUpdater(FontTable.sink, statsPanel);
		updater.setPriority(Thread.MIN_PRIORITY);
		updater.start();
	}

	public ClientForm(String title)
	{
		super(title);
		// The frame size is fixed, since the frame is not resizable; macOS gets 20 px more width.
		frameWidth = Settings.isMacOsX ? 228 : 208;
		frameHeight = 320;
		updater = null;
		setResizable(false);
		if (Settings.isMacOsX)
			tabs.setFont(FontTable.getFont(Font.PLAIN));
		getContentPane().add(tabs);
		
		// Add & 设置选项卡
		statsPanel = new TrafficStatsPanel();
		tabs.add(tabTitles[0], statsPanel);
		mappingPanel = new PortMappingPanel(Settings.portMappings);// 传入端口映射
		mappingPanel.buildUI();
		tabs.add(tabTitles[1], mappingPanel);
		WebPanel webpanel = new WebPanel();
		tabs.add(tabTitles[2], webpanel);
		About about = new About();
		tabs.add(tabTitles[3], about);
		
		// pack realizes the components, then setSize replaces the packed size with the fixed one.
		pack();
		setSize(frameWidth, frameHeight);
		setVisible(!Settings.windowHidden);
		addWindowListener(new WindowCloseHandler(this, mappingPanel));
		if (Settings.isNotMacOs)
		{
			// false is passed as shutdownEnabled to the wrapped WebInterface.
			proxyThread = new ClientThread(Settings.portMappings, false);
			proxyThread.start();
		}
		registerMacHandlers();
	}

	public static void main(String args[])
	{
		// When parseArgs returns false, startup ends before anything else runs.
		if (!Settings.parseArgs(args, Settings.usageText))
			return;
		
		if (Settings.guiDisabled) {// 命令行启动方式
			WebInterface.main(args);
			return;
		}
		
		try
		{// 获取 predefined tunnels
			// Any failure loading tunnels prints its message and exits with status 1, so the form
			// is never built without mappings.
			Settings.portMappings = IniSettings.loadTunnels();
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
			System.exit(1);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// A failure to set the system look and feel is ignored and the default stays.
					if (Settings.isWindows || Settings.isMacOsX)
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ex) {
				}
				new ClientForm(DEFAULT_HOST).startUpdater();
			}
		});
	}

	public void registerMacHandlers()
	{
		if (Settings.isMacOsX)
			try
			{
				// Found by reflection, so there is no compile-time link to OSXAdapter; a missing
				// class lands in the catch blocks and only disables menu handling.
				Class osxAdapter = Class.forName("osxadapter.OSXAdapter");
				Class params[] = new Class[1];
				params[0] = ClientForm.class;
				Method registerMethod = osxAdapter.getDeclaredMethod("registerMacOSXApplication", params);
				if (registerMethod != null)
					registerMethod.invoke(osxAdapter, new Object[] { this });
				// The params array is reused for the second lookup, now with one boolean
				// parameter.
				params[0] = boolean.class;
				Method prefsEnableMethod = osxAdapter.getDeclaredMethod("enablePrefsAndAbout", params);
				if (prefsEnableMethod != null)
					prefsEnableMethod.invoke(osxAdapter, new Object[] { Boolean.TRUE });
			}
			catch (NoClassDefFoundError e)
			{
				System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + e + ")");
			}
			catch (ClassNotFoundException e)
			{
				System.err.println("This version of Mac OS X does not support the Apple EAWT.  Application Menu handling has been disabled (" + e + ")");
			}
			catch (Exception e)
			{
				System.err.println("Exception while loading the OSXAdapter:");
				e.printStackTrace();
			}
	}

	/**
	 * Requires a started updater, because updater is dereferenced without a null check.
	 */
	public void stopUpdater()
	{
		updater.stop();
		updater = null;
	}

	static class WindowCloseHandler extends WindowAdapter
	{

		private PortMappingPanel mappingPanel;
		final ClientForm owner;

		public WindowCloseHandler(ClientForm owner, PortMappingPanel mappingPanel)
		{
			this.owner = owner;
			this.mappingPanel = mappingPanel;
		}

		/**
		 * Calls stopAll and yields so other threads get a turn before the frame is disposed and
		 * System.exit(0) ends the JVM.
		 */
		public synchronized void windowClosing(WindowEvent e)
		{
			if (mappingPanel != null)
			{
				mappingPanel.stopAll();
				Thread.yield();
			}
			Window window = e.getWindow();
			window.setVisible(false);
			window.dispose();
			System.out.println("\n...bye...\n");
			System.exit(0);
		}
	}
}
