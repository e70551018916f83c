/*
 * A Swing form for the parent proxy, JPEG quality, GIF quality and memory usage. fill copies the
 * values from Settings into the fields, turning the stored numbers into combo indexes, and runs at
 * construction and after every Apply. Apply pushes each field through the Settings setters in turn
 * and then saves through IniSettings; a setter that rejects its value stops the rest, and the
 * closing fill puts back what Settings holds.
 */
package solmetia;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import app.util.IniSettings;
import app.util.Settings;
import ui.FontTable;

/**
 * The settings web.html shows: parent proxy, picture quality and memory usage. Apply sets and
 * saves them; a field that can't be applied shows its old value again.
 */
public class WebPanel extends JPanel implements ActionListener {

	public JTextField proxyHostField = new JTextField("");
	public JTextField proxyPortField = new JTextField("", 4);
	public JTextField jpegQualityField = new JTextField("", 4);
	/**
	 * The selected index is the stored GIF quality, 0 to 3.
	 */
	public JComboBox gifQualityBox = new JComboBox(new String[] { "Original", "Good", "Medium", "Low" });
	/**
	 * Indexes 0, 1 and 2 stand for 64, 8 and 1 KB chunks.
	 */
	public JComboBox memoryBox = new JComboBox(new String[] { "High", "Medium", "Low" });
	private JButton applyButton = new JButton("Apply");

	public WebPanel() {
		setLayout( new BorderLayout( 0, 0 ) );
		setFont( FontTable.getFont( Font.PLAIN ) );
		// Five rows, one for each addRow call below.
		JPanel form = new JPanel( new GridLayout( 5, 1 ) );
		form.setBorder( BorderFactory.createTitledBorder("web settings:") );
		addRow( form, "parent proxy", proxyHostField, BorderLayout.CENTER );
		addRow( form, "proxy port", proxyPortField, BorderLayout.EAST );
		addRow( form, "JPEG quality, %", jpegQualityField, BorderLayout.EAST );
		addRow( form, "GIF quality", gifQualityBox, BorderLayout.EAST );
		addRow( form, "memory usage", memoryBox, BorderLayout.EAST );
		add( form, BorderLayout.NORTH );
		memoryBox.setToolTipText( "more memory, better compression" );
		Container buttonPanel = new JPanel( new BorderLayout() );
		applyButton.addActionListener( this );
		applyButton.setToolTipText( "To make changes active press Apply button" );
		buttonPanel.add( applyButton, BorderLayout.EAST );
		add( buttonPanel, BorderLayout.SOUTH );
		fill();
	}

	/**
	 * The host field goes in CENTER so it stretches with the row; the others sit at EAST at their
	 * preferred width.
	 */
	private void addRow( Container form, String caption, JComponent field, String position ) {
		Font propFont = FontTable.getFont( Font.PLAIN );
		JLabel label = new JLabel( caption, SwingConstants.LEFT );
		label.setFont( propFont );
		field.setFont( propFont );
		Container row = new JPanel( new BorderLayout( 10, 0 ) );
		row.add( label, BorderLayout.WEST );
		row.add( field, position );
		form.add( row );
	}

	/** Shows the current settings. */
	void fill() {
		proxyHostField.setText( Settings.getProxyHost() );
		// Port 0 means no parent proxy and shows as an empty field.
		proxyPortField.setText( Settings.getProxyPort() == 0 ? "" : String.valueOf( Settings.getProxyPort() ) );
		jpegQualityField.setText( String.valueOf( Settings.getJpegQuality() ) );
		gifQualityBox.setSelectedIndex( Settings.getGifQuality() );
		// Any size over 8 selects High, exactly 8 selects Medium, and anything lower selects Low.
		memoryBox.setSelectedIndex( Settings.getBufferSizeKb() > 8 ? 0 : Settings.getBufferSizeKb() == 8 ? 1 : 2 );
	}

	/** Sets and saves the settings as web.html's Apply does. */
	public void actionPerformed( ActionEvent e ) {
		// If a setter throws, the setters after it and the save are skipped, while those before it
		// keep their new values unsaved; for example, a bad JPEG quality leaves a new proxy set
		// but not written to the file.
		try {
			Settings.setProxy( proxyHostField.getText(), proxyPortField.getText() );
			Settings.setJpegQuality( jpegQualityField.getText() );
			Settings.setGifQuality( String.valueOf( gifQualityBox.getSelectedIndex() ) );
			int memory = memoryBox.getSelectedIndex();
			Settings.setBufferSizeKb( memory == 2 ? "1" : memory == 1 ? "8" : "64" );
			IniSettings.saveSettings();
		} catch (Exception ex) {
		}
		// Runs on success and failure alike, so a rejected field shows the value Settings still
		// holds.
		fill();
	}
}
