package solmetia;

import java.awt.BorderLayout;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import app.util.Settings;
import app.util.TunnelServer;
import ui.FontTable;

public class About extends JPanel {

	/**
	 * getResource resolves url relative to the solmetia package. Returns null after logging when
	 * the resource is missing, and the label then shows text only.
	 */
	protected static ImageIcon loadIcon(String url) {//"logoicon.gif"
		URL imageUrl = About.class.getResource(url);

		if (imageUrl != null)
			return new ImageIcon(imageUrl);
		System.err.println((new StringBuffer()).append("Couldn't find file: ").append(url).toString());
		return null;
	}

	public About() {
		ImageIcon icon = loadIcon("logoicon.gif");
		Font font = FontTable.getFont(Font.PLAIN);
		// The leading <html> makes Swing render the text as HTML.
		JLabel label = new JLabel((new StringBuffer()).append(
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
				icon, SwingConstants.CENTER);
		// The text sits centered under the icon.
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setFont(font);
		// 30 px vertical gap; only the South region is filled.
		setLayout(new BorderLayout(5, 30));
		JPanel panel = new JPanel(new BorderLayout(0, 0));
		panel.add(label, BorderLayout.SOUTH);
		add(panel, BorderLayout.SOUTH);
	}
}
