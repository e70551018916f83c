/*
 * Shows traffic figures as three ByteCountPanel blocks (outgoing, incoming and their sum), plus a
 * TrafficGraph and an open-connection count, in four equal rows. reportTraffic is the entry point:
 * it stores the four byte counts and the connection count, recomputes the sums, refreshes every
 * label, and then passes the same sample to the graph. An action event repeats the label refresh
 * from the stored values without adding a graph sample.
 */
package solmetia;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import app.util.TrafficListener;
import ui.FontTable;

public class TrafficStatsPanel extends JPanel implements ActionListener, TrafficListener {
	

	/**
	 * The last reported values. The totals are derived from the in and out figures in
	 * updateTotals, not reported directly.
	 */
	private long totalUncompressed;
	private long totalCompressed;
	private long outUncompressed;
	private long outCompressed;
	private long inUncompressed;
	private long inCompressed;
	private long openConnections;
	private ByteCountPanel outPanel, inPanel, totalPanel;
	private static final Font font = FontTable.getFont( Font.PLAIN );
	private JLabel openLabel = new JLabel("Open Tunnels", SwingConstants.CENTER );
	private JLabel countLabel = new JLabel("0", SwingConstants.LEFT);	
	private static final Insets insets = new Insets( 2, 1, 0, 1 );
	private TrafficGraph ratioGauge;
	
	public Insets getInsets() {
		return insets;
	}
	
	public TrafficStatsPanel() {
		super();
		
		openLabel.setFont( font );
		countLabel.setFont( font );		
		setLayout( new GridLayout( 4, 0, 0, 4 ) );
		outPanel = new ByteCountPanel( "Out Compressed", "Out Uncompressed" );
		inPanel = new ByteCountPanel( "In Compressed", "In Uncompressed" );
		totalPanel = new ByteCountPanel( "Total Compressed", "Total Uncompressed" );
		add( outPanel );
		add( inPanel );
		add( totalPanel );
		ratioGauge = new TrafficGraph( 188, 31 );
		ratioGauge.setToolTipText( "Represents current compression ratio" );
		
		// The graph is added first and the connection count row second, so the count sits below
		// the graph.
		Container graphPanel = new JPanel( new GridLayout( 2, 0, 0, 0 ) ) {
			private final Insets margins = new Insets( 0, 3, 0, 4 );
			public Insets getInsets () {
				return margins;
			}
		};
		JPanel nested = new JPanel( new BorderLayout( 0, 0 ) );
		nested.add( openLabel, BorderLayout.WEST );
		nested.add( countLabel, BorderLayout.EAST );
		graphPanel.add( ratioGauge, BorderLayout.CENTER );
		graphPanel.add( nested );
		nested.setToolTipText( "Current number of opened connections" );
		add( graphPanel );
		nested = null;
		invalidate();
	}
	
	public void setOut( long compressed, long uncompressed ) {
		outCompressed = compressed; 
		outUncompressed = uncompressed;
		outPanel.setValues( compressed, uncompressed );
	}
	
	public void setIn( long compressed, long uncompressed ) {
		inCompressed = compressed;
		inUncompressed = uncompressed;
		inPanel.setValues( compressed, uncompressed );
	}
	
	public void setOpenConnections( long connections ) {
		openConnections = connections;
	}
	
	private void updateTotals () {
		// For example, out 300/1000 plus in 200/500 gives 500 compressed of 1500 uncompressed,
		// which the total panel shows as about 67%.
		totalCompressed = outCompressed + inCompressed;
		totalUncompressed = outUncompressed + inUncompressed;
		totalPanel.setValues( totalCompressed, totalUncompressed );
	}
	
	public void reportTraffic( long outCompressed, long outUncompressed, long inCompressed, long inUncompressed, int connections ) {
		setOut( outCompressed, outUncompressed );
		setIn( inCompressed, inUncompressed );
		setOpenConnections( connections );
		// All labels are updated before the graph receives the sample.
		refresh();
		ratioGauge.addSample( outCompressed, outUncompressed, inCompressed, inUncompressed, connections ); 
	}	

	public void refresh () {
		updateTotals();
		outPanel.refresh();
		inPanel.refresh();
		totalPanel.refresh();
		// The count is rewritten on every refresh, unlike the byte panels, which skip values that
		// have not changed.
		countLabel.setText( Long.toString( openConnections ) );
	}
	

	private void refreshView() {
		refresh();
	}
	
	/**
	 * Refreshes the labels from the stored values and marks the panel for relayout.
	 */
	public void actionPerformed(ActionEvent e) {
		refreshView();
		invalidate();
	}
}
