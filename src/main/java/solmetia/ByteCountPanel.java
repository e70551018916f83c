/*
 * Shows a compressed byte count, an uncompressed byte count and the percentage saved between them,
 * as three caption and value rows inside a titled border. Callers store new numbers with setValues
 * and then call refresh, which pushes them into the value labels. The captions can be replaced at
 * any time without a refresh.
 */
package solmetia;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import app.util.Settings;
import ui.FontTable;

/** 
 * A panel for compressed byte counts
 */
public class ByteCountPanel extends JPanel {
	
	/**
	 * One plain font from FontTable, shared by every instance and applied to all six labels.
	 */
	private static final Font font = FontTable.getFont( Font.PLAIN );
	private long compressed = 0l;
	private long uncompressed = 0l;
	/**
	 * These start at 1 while the current counts start at 0, so the refresh at the end of the
	 * constructor sees a change and shows the zero counts and 0% instead of blank labels.
	 */
	private long prevCompressed = 1l;
	private long prevUncompressed = 1l;
	private JLabel compressedValue = new JLabel(" ", SwingConstants.RIGHT); 
	private JLabel compressedCaption = new JLabel(" ", SwingConstants.LEFT ); 
	private JLabel uncompressedValue = new JLabel(" ", SwingConstants.RIGHT); 
	private JLabel uncompressedCaption = new JLabel(" ", SwingConstants.LEFT );
	private JLabel ratioValue = new JLabel(" ", SwingConstants.RIGHT);
	private JLabel ratioCaption = new JLabel("Compression Ratio", SwingConstants.LEFT );
	/**
	 * Fixed margins returned by getInsets, shared by every instance.
	 */
	private static final Insets insets = new Insets( 2, 3, 2, 3 );
	
	public Insets getInsets() {
		return insets;
	}
	
	public ByteCountPanel( String compressed, String uncompressed) {
		super();
		setBorder( BorderFactory.createTitledBorder("") );
		compressedCaption.setFont( font );
		compressedValue.setFont( font );
		uncompressedCaption.setFont( font );
		uncompressedValue.setFont( font );
		ratioCaption.setFont( font );
		ratioValue.setFont( font );
		compressedCaption.setText( compressed );
		uncompressedCaption.setText( uncompressed );		 
		setLayout( new BorderLayout( 0, 0 ) );
		// Captions fill a three-row column on the west side and values fill a matching column on
		// the east side. Both columns must add their rows in the same order (compressed,
		// uncompressed, ratio) so that each value lines up with its caption.
		Container captionContainer = new JPanel( new GridLayout( 3, 0, 0, 0) );
		captionContainer.add( compressedCaption );
		captionContainer.add( uncompressedCaption );
		captionContainer.add( ratioCaption );
		add( captionContainer, BorderLayout.WEST );
		captionContainer = null;
		Container valueContainer = new JPanel( new GridLayout( 3, 0, 0, 0) );
		valueContainer.add( compressedValue );
		valueContainer.add( uncompressedValue );
		valueContainer.add( ratioValue );
		add( valueContainer, BorderLayout.EAST );
		valueContainer = null;
		refresh();
	}
	
	/**
	 * Labels are rewritten, and the ratio recomputed, only when a value differs from the one
	 * the labels last showed.
	 */
	public void refresh() {
		boolean rebuild = false;
		if ( prevCompressed != compressed ) {
			compressedValue.setText( Settings.formatSize( compressed ) );
			rebuild = true;
		}
		if ( prevUncompressed != uncompressed ) {
			uncompressedValue.setText( Settings.formatSize( uncompressed ) );
			rebuild = true;
		}			
		if ( rebuild ) {
			if ( uncompressed != 0 ) {
				// The ratio is the fraction saved. For example, 300 compressed of 1000
				// uncompressed gives 1 - 0.3 = 0.7, shown as a percentage such as 70%. If
				// compressed exceeds uncompressed, as with 1200 of 1000, the result of -0.2 is
				// clamped to 0.
				double ratio = 1d - (double) compressed / (double) uncompressed;
				if ( ratio < 0 ) ratio = 0d;
				ratioValue.setText( NumberFormat.getPercentInstance().format( ratio ) );
			} else {
				// With no uncompressed bytes the division is skipped and zero is shown.
				ratioValue.setText( "0%" );
			}
		}
		// Recorded after the checks so that the next refresh compares against what the labels now
		// show.
		prevCompressed = compressed;
		prevUncompressed = uncompressed;
	}
	

	/**
	 * The next refresh compares these values with the ones the labels last showed.
	 */
	public synchronized void setValues( long compressed, long uncompressed  ) {
		this.compressed = compressed;
		this.uncompressed = uncompressed;
	}
	
	/**
	 * Caption changes take effect immediately and don't depend on refresh.
	 */
	public void setCompressedCaption( String value ) {
		compressedCaption.setText( value );
	}

	public void setUncompressedCaption( String value ) {
		uncompressedCaption.setText( value );
	}
	
}
