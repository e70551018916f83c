package solmetia;

import client.WebInterface;
import ui.FontTable;

import java.util.Vector;

public class ClientThread extends Thread
{

	WebInterface client;

	public ClientThread(Vector portMappings, boolean shutdownEnabled)
	{
		client = new WebInterface(portMappings, FontTable.sink);
		client.shutdownEnabled = shutdownEnabled;
	}

	/**
	 * Any exception from serve() ends the thread with its message printed; shutdownEnabled is set
	 * before start.
	 */
	public void run()
	{
		try
		{
			client.serve();
		}
		catch (Exception ex) { System.out.println(ex.getMessage()); }
	}

	public void stopClient()
	{
		client.stop();
	}
}
