/*
 * Lists the configured port mappings and lets the user add, edit or delete them through an
 * embedded MappingFormPanel. Row 0 of the list is a fixed placeholder for creating a new entry.
 * Every other row holds a PortMapping that is also kept in the shared vector passed to the
 * constructor. buildUI must run once after construction; it starts each existing mapping and
 * selects row 0. Selecting a row reloads the form through refreshEditor, while Apply and Delete
 * change, restart or stop a mapping and then save the whole vector through IniSettings.
 */
package solmetia;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.util.IniSettings;
import app.util.Settings;
import client.PortMapping;
import ui.FontTable;

public class PortMappingPanel extends JPanel implements ActionListener, ListSelectionListener {
	
	private JButton applyButton = new JButton("Apply");
	private JButton deleteButton = new JButton("Delete");
	private static final String helpText = "Use this field to compress non http traffic (e.g. email)"; 
	JList configList = null;
	DefaultListModel listModel = null;
	MappingFormPanel editor = new MappingFormPanel();
	/**
	 * The same vector the constructor's caller passed in; buildUI, Apply, Delete and stopAll all
	 * read or change it. buildUI and stopAll skip their work when it is null.
	 */
	Vector mappings = null;
	/**
	 * Text of row 0. Because this row is a String and not a PortMapping, the selected value is
	 * cast only after checking that the index is not 0.
	 */
	String newEntryLabel = "--new port mapping--";
	
	public void buildUI( ) {
		this.setLayout( new BorderLayout( 0, 0) );		
		setFont( FontTable.getFont( Font.PLAIN ) );
		listModel = new DefaultListModel( );
		// Added first so that index 0 always means a new entry.
		listModel.addElement( newEntryLabel );
		if ( mappings != null ) {
			Enumeration tunnels = mappings.elements();
			while ( tunnels.hasMoreElements() ) {
				PortMapping pm = (PortMapping) tunnels.nextElement(); 
				listModel.addElement( pm );
				// A mapping that fails to start is still listed, and the editor then reports it as
				// inactive.
				try {
					pm.start(FontTable.sink);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}			
		configList = new JList();
		configList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		configList.addListSelectionListener( this );
		configList.setVisibleRowCount( -1 );
		JScrollPane scrolledList = new JScrollPane( configList );		
		configList.setFont( FontTable.getFont( Font.PLAIN ) );	
		scrolledList.setPreferredSize( new Dimension( 204, Settings.isMacOsX ? 143: 145) );
		scrolledList.setBorder( BorderFactory.createTitledBorder("available configurations:") );
		configList.setModel( listModel );		
		add( scrolledList, BorderLayout.NORTH );
		editor.buildLayout();
		add( editor, BorderLayout.CENTER );
		
		Container buttonPanel = new JPanel( new BorderLayout() );
		deleteButton.addActionListener( this );
		deleteButton.setActionCommand( "Delete" );
		applyButton.addActionListener( this );
		applyButton.setActionCommand( "Apply" );
		applyButton.setToolTipText( "To make changes active press Apply button" );
		buttonPanel.add( applyButton, BorderLayout.EAST );
		buttonPanel.add( deleteButton, BorderLayout.WEST );
		add( buttonPanel, BorderLayout.SOUTH );
		// Selecting row 0 fires valueChanged, which fills the editor with the blank new-entry
		// values.
		configList.setSelectedIndex( 0 );
	}
	
	public PortMappingPanel( Vector mappings ) {
		super();
		this.mappings = mappings;
	}

	public synchronized void actionPerformed( ActionEvent e ) {
		int selectedIndex = configList.getSelectedIndex();
		if ( e.getActionCommand() == "Apply" ) {//$NON-NLS-1$
			String remoteHost = editor.hostField.getText();
			String localPort = editor.localPortField.getText();
			String remotePort = editor.remotePortField.getText();
			boolean isSecure = editor.sslBox.isSelected();
			remoteHost = remoteHost.trim(); // trim white spaces
			localPort = localPort.trim();
			remotePort = remotePort.trim();			
			// The trimmed fields are checked in this order: local port, host, remote port. The
			// first invalid one is reset to the selected mapping's stored value, or left as typed
			// on row 0, and nothing is applied.
			if ( remoteHost == null ) {
				return;
			} else if ( !Settings.isValidPort( localPort ) ) {
				if ( selectedIndex == 0 ) return;
				PortMapping pm = (PortMapping) configList.getSelectedValue();
				editor.localPortField.setText(pm.localPort);
				return;
			} else if ( remoteHost.length() == 0 ) {
				if ( selectedIndex == 0 ) return;
				PortMapping pm = (PortMapping) configList.getSelectedValue();
				editor.hostField.setText( pm.host );
				return; 
			} else if ( !Settings.isValidPort( remotePort ) ) {
				if ( selectedIndex == 0 ) return;
				PortMapping pm = (PortMapping) configList.getSelectedValue();
				editor.remotePortField.setText( pm.remotePort );
				return;
			}
			// On row 0 a new mapping is built, started, appended to both the vector and the list
			// model, and then selected, which reloads the form through valueChanged.
			if ( selectedIndex == 0 ) {
				PortMapping pm =
					new PortMapping( localPort, remoteHost, remotePort, isSecure );
				try {
					pm.start(FontTable.sink);
				} catch (UnknownHostException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				mappings.addElement( pm );
				listModel.addElement( pm );
				configList.setSelectedValue( pm, true );				 
			} else
			{ 
				// Otherwise the selected mapping is changed in place and started again with the
				// new values. refreshEditor is called directly because reselecting the row that is
				// already selected does not change the selection.
				PortMapping pm = (PortMapping) configList.getSelectedValue();
				pm.host = remoteHost;
				pm.localPort = localPort;
				pm.remotePort = remotePort;
				pm.useSsl = isSecure;
				try {
					pm.start(FontTable.sink);
				} catch (UnknownHostException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				configList.setSelectedValue( pm, true );				
				refreshEditor();
			}
			// The whole vector is saved after every Apply that passes validation, even when start
			// threw.
			IniSettings.saveTunnels( mappings );
		}
		else if ( e.getActionCommand() == "Delete" ) {
			if ( selectedIndex != 0 ) {
				PortMapping pm = (PortMapping) configList.getSelectedValue();
				if ( pm.host.equals("127.0.0.1") || pm.host.equals( "localhost" ) ) {
					return;
				}
				// The mapping leaves the list, is stopped, and is dropped from the shared vector
				// before the save. On row 0 only the save runs. Removing the selected row clears
				// the selection, and refreshEditor then falls back to row 0.
				listModel.removeElement( pm );
				pm.stop();
				mappings.remove( pm );
				pm = null;
			}
			IniSettings.saveTunnels( mappings );
		}		
	}

	/**
	 * Stops every mapping in the shared vector, including any whose start failed; does nothing
	 * when no vector was given.
	 */
	public synchronized void stopAll() {
		if ( mappings == null ) {
			return;
		}
		Enumeration tunnels = mappings.elements();
		while ( tunnels.hasMoreElements() ) {
			PortMapping pm = (PortMapping) tunnels.nextElement();
			pm.stop();
		}		
	}
	
	private void refreshEditor( ) {
		// Row 0 blanks the form and restores the editable host field, the remote port caption and
		// the generic tool tips that admin mode may have replaced.
		if ( configList.getSelectedIndex() == 0 ) {
			editor.setValues( "", "", "", false, "<html><b>new entry" );
			editor.hostField.setEditable( true );
			editor.remotePortField.setEditable( true );
			editor.remotePortLabel.setText("remote port");
			editor.remotePortLabel.setToolTipText( helpText );
			editor.remotePortField.setToolTipText( helpText );
			editor.hostLabel.setToolTipText( helpText );
			editor.hostField.setToolTipText( helpText );
			editor.localPortLabel.setToolTipText( helpText );
			editor.localPortField.setToolTipText( helpText );
			return;
		}
		PortMapping mapping = (PortMapping) configList.getSelectedValue();
		// An empty selection, for example right after a Delete, switches to row 0, whose selection
		// event reloads the form.
		if ( mapping == null ) {
			configList.setSelectedIndex( 0 );
			return;
		}
		editor.statusLabel.setToolTipText( "Make sure that host name, local port and remote port are valid to activate relaybox" );
		// HTML status text: red "inactive" or green "running". The hint tool tip is cleared only
		// when the mapping is running.
		String statusText = "<html><center>status: <b><font style = \"color:";
		// A mapping counts as inactive when it has no tunnel server or its thread has ended.
		if ( mapping.tunnelServer == null ) {
			statusText += "red\">inactive";
		}
		else if ( mapping.tunnelServer.isAlive() == false ) {
			statusText += "red\">inactive";
		}
		else {
			statusText += "green\">running";
			editor.statusLabel.setToolTipText( null );
		}			
		editor.setValues( mapping.localPort, mapping.host, mapping.remotePort, 
			mapping.useSsl, statusText );
		boolean isAdminMode = (mapping.host.equals("127.0.0.1") ||
			mapping.host.equals("localhost"));
		editor.hostField.setEditable( !isAdminMode );
		if ( isAdminMode ) {
			editor.remotePortLabel.setText("web interface port");
			editor.remotePortField.setToolTipText( "To access relaybox.example from browser type in the address line http:\\\\localhost:" + mapping.remotePort + "\\" );
			editor.remotePortLabel.setToolTipText( "To access relaybox.example from browser type in the address line http:\\\\localhost:" + mapping.remotePort + "\\" );
			editor.hostLabel.setToolTipText( "Value in this field should match proxy setting in your browser" );
			editor.hostField.setToolTipText( "Value in this field should match proxy setting in your browser" );
			editor.localPortLabel.setToolTipText( "Value in this field should match proxy setting in your browser" );
			editor.localPortField.setToolTipText( "Value in this field should match proxy setting in your browser" );
		}  else {
			editor.remotePortLabel.setText("remote port");
			editor.remotePortLabel.setToolTipText( helpText );
			editor.remotePortField.setToolTipText( helpText );
			editor.hostLabel.setToolTipText( helpText  );
			editor.hostField.setToolTipText( helpText );
			editor.localPortLabel.setToolTipText( helpText );
			editor.localPortField.setToolTipText( helpText );
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Events fired while the selection is still being adjusted are ignored, so the form
		// reloads once per final selection.
		if ( e.getSource() != configList ) {
			return;
		}
		if ( e.getValueIsAdjusting() ) {
			return;
		}
		refreshEditor( );		
	}
}
