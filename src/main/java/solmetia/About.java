package solmetia;

import java.awt.BorderLayout;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.util.Settings;
import app.util.TunnelServer;
import ui.FontTable;

public class About extends JPanel {
	static Class aboutClass;

	/**
	 * Caches the Class in aboutClass on first use; getResource resolves url relative to the
	 * solmetia package. Returns null after logging when the resource is missing, and the label
	 * then shows text only.
	 */
	protected static ImageIcon loadIcon(String url) {//"logoicon.gif"
		Class s = aboutClass;//solmetia.About
		URL img_url;
		if (s == null) {
			try {
				s = Class.forName("solmetia.About");
			} catch (ClassNotFoundException classnotfoundexception) {
				// Failing to look up this class's own name is rethrown as an Error, not returned
				// as null.
				throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}
			aboutClass = s;
		}
		img_url = s.getResource(url);// About.class为引用类

		if (img_url != null)
			return new ImageIcon(img_url);
		System.err.println((new StringBuffer()).append("Couldn't find file: ").append(url).toString());
		return null;
	}

	public About() {
		ImageIcon imageicon = loadIcon("logoicon.gif");
		Font font = FontTable.getFont(0);
		// The leading <html> makes Swing render the text as HTML; the third argument 0 is
		// SwingConstants.CENTER.
		JLabel jlabel = new JLabel((new StringBuffer()).append(
				"<html><center>client version ")
				.append(TunnelServer.defaultAddress)
				.append("<br>Dec. 2005<br>")
				.append("<br><a href=\"http:\\www.proxyclient.example/termsofuse.html\" title=\"\">ww" +
						"w." +
						"proxyclient.example/termsofuse.html</a>")
				.append("<br><br>Please set the following proxy settings").append(
						" for the connection you wish to use: 127.0.0.1 port ").append(
						Settings.mainPort).append(".<br>").append(
						" Please refer to your system help or to proxyclient.example support page on how to change proxy settings.").append(
						"<br><a href=\"http:\\www.proxyclient.example/support.html\" title=\"\">ww" +
								"w.proxyclient.example/" +
								"support.html</a><br><br><br>").toString(),
				imageicon, 0);
		// 3 and 0 are SwingConstants.BOTTOM and CENTER, so the text sits centered under the icon.
		jlabel.setVerticalTextPosition(3);
		jlabel.setHorizontalTextPosition(0);
		jlabel.setFont(font);
		// 30 px vertical gap; only the South region is filled.
		setLayout(new BorderLayout(5, 30));
		JPanel jpanel = new JPanel(new BorderLayout(0, 0));
		jpanel.add(jlabel, "South");
		add(jpanel, "South");
		ImageIcon imageicon1 = null;
	}
}
