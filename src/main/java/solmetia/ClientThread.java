package solmetia;

import client.WebInterface;
import ui.FontTable;

import java.util.Vector;

public class ClientThread extends Thread
{

	WebInterface webInterface;

	public ClientThread(Vector portMappings, boolean shutdownEnabled)
	{
		webInterface = new WebInterface(portMappings, FontTable.sink);
		webInterface.shutdownEnabled = shutdownEnabled;
	}

	/**
	 * Any exception from serve() ends the thread with its message printed; shutdownEnabled is set
	 * before start.
	 */
	public void run()
	{
		try
		{
			webInterface.serve();
		}
		catch (Exception ex) { System.out.println(ex.getMessage()); }
	}

	public void stopClient()
	{
		webInterface.stop();
	}
}
