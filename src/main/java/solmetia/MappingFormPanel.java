/*
 * Edits one port mapping: a host name, a local port, a remote port, and an SSL check box next to a
 * status line, stacked as four rows. Fields are public so the owning panel reads and writes them
 * directly. buildLayout must be called once before the panel is shown, and setValues loads a
 * mapping into the form. When any of the three text fields gains focus, its whole contents are
 * selected so that typing replaces the old value.
 */
package solmetia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ui.FontTable;

public class MappingFormPanel extends JPanel implements FocusListener {
	
	public JLabel localPortLabel = new JLabel ( "local port", SwingConstants.LEFT );
	public JTextField localPortField = new JTextField("", 4); //$NON-NLS-1$
	public JLabel hostLabel = new JLabel ( "hostname", SwingConstants.LEFT );
	public JTextField hostField = new JTextField("");		   //$NON-NLS-1$
	public JLabel remotePortLabel = new JLabel ( "remote port", SwingConstants.RIGHT );
	public JTextField remotePortField = new JTextField("", 4);   //$NON-NLS-1$ 
	public JLabel statusLabel = new JLabel( "status:", SwingConstants.CENTER );
	public JCheckBox sslBox = new JCheckBox("use ssl");
	/**
	 * Tool tip text for sslBox, applied in buildLayout.
	 */
	private String sslHint = "use this options if your email client doesn't support secure POP, IMAP or SMTP connections...";
	
	 
	public void buildLayout() {
		
		// Four equal rows: host, local port, remote port, and status with the SSL box.
		setLayout( new GridLayout( 4, 1 ) );
		setBorder( BorderFactory.createTitledBorder("") ); //$NON-NLS-1$
		Font propFont = FontTable.getFont( Font.PLAIN );		
		setFont( propFont );		 
		hostLabel.setFont( propFont );
		hostField.setFont( propFont );	
		hostField.setHorizontalAlignment( JTextField.LEFT );
		localPortLabel.setFont( propFont );
		localPortField.setFont( propFont );	
		localPortField.setHorizontalAlignment( JTextField.RIGHT );
		remotePortLabel.setFont( propFont );
		remotePortField.setFont( propFont ); 
		remotePortField.setHorizontalAlignment( JTextField.RIGHT );
		statusLabel.setFont( propFont );		
		// Each row panel reports a one-pixel top inset to separate the rows slightly. In this host
		// row the field takes the remaining width next to its label, with a 10 pixel gap between
		// them.
		Container panel = new JPanel( new BorderLayout( 10, 0) ) {
			public Insets getInsets() {
				return new Insets( 1, 0, 0, 0 );
			}			
		};
		panel.add( hostLabel, BorderLayout.WEST );
		panel.add( hostField, BorderLayout.CENTER );
		this.add( panel );
		panel = null;
		panel = new JPanel( new BorderLayout( 0, 0 ) ) {
			public Insets getInsets() {
				return new Insets( 1, 0, 0, 0 );
			}			
		};
		panel.add( localPortLabel, BorderLayout.WEST );
		// The port fields sit on the east side at their four-column width instead of stretching.
		panel.add( localPortField, BorderLayout.EAST );
		add( panel );
		panel = null;
		panel = new JPanel( new BorderLayout( 1, 0 ) ) {
			public Insets getInsets() {
				return new Insets( 1, 0, 0, 0 );
			}			
		};
		panel.add( remotePortLabel, BorderLayout.WEST );
		panel.add( remotePortField, BorderLayout.EAST );
		add( panel );
		panel = null;
		panel = new JPanel( new BorderLayout( 1, 0 ) ) {
			public Insets getInsets() {
				return new Insets( 1, 0, 0, 0 );
			}			
		};
		// The text goes before the check box.
		sslBox.setHorizontalTextPosition( SwingConstants.LEADING );
		sslBox.setToolTipText( sslHint );
		// The status label sits on the left and the SSL box on the right of the last row.
		panel.add( sslBox, BorderLayout.EAST );
		panel.add( statusLabel, BorderLayout.WEST );
		add( panel );
		panel = null;
		// The focus listeners are attached here, so select-all on focus works only after
		// buildLayout has run.
		localPortField.addFocusListener( this );
		hostField.addFocusListener( this );
		remotePortField.addFocusListener( this );
	}
	
	public void focusGained (FocusEvent e) {
		Component comp = e.getComponent();
		// Only a component whose class is exactly JTextField gets selected; a subclass would not
		// match this test.
		if ( comp.getClass() == JTextField.class ) {
			( (JTextField)comp).selectAll();
		}
		comp = null;
	}
	
	/**
	 * Nothing to do on focus loss; the method is required by FocusListener.
	 */
	public void focusLost (FocusEvent e) {
		
	}

	public void setValues( String localPort, String host, String remotePort,
			boolean isSSLEnabled, String statusText ) {
		hostField.setText( host );
		localPortField.setText( localPort );
		remotePortField.setText( remotePort );
		statusLabel.setText( statusText );
		sslBox.setSelected( isSSLEnabled );
		boolean vis = !host.equalsIgnoreCase( "127.0.0.1" )&&
			!host.equalsIgnoreCase( "localhost" );
		sslBox.setVisible( vis );
	}
}
