package ui;

import java.awt.Font;

import app.util.SettingsAccess;

/**
 * The fonts the panels use, one per style, made once; and the statistics source of the Swing
 * client and of the mappings it starts.
 */
public class FontTable {

	public static SettingsAccess sink = new ConsoleLogger();

	private static final Font[] fonts = new Font[4];

	/** style is Font.PLAIN, BOLD, ITALIC or BOLD | ITALIC. */
	public static synchronized Font getFont(int style) {
		if (fonts[style] == null) fonts[style] = new Font("SansSerif", style, 11);
		return fonts[style];
	}
}
