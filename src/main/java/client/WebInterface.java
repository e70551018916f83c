/*
 * Serves a small HTTP interface on the loopback address. serve accepts one connection at a time,
 * reads a single request into a fixed buffer and passes it to handleRequest, which picks a page
 * from the path of a GET request. Pages are built from static HTML fragments. The statistics page
 * copies a template that holds blank runs of spaces and writes the TunnelStats counters over them
 * at offsets found on first use. The mapping and web pages render the PortMapping list and the
 * Settings values as forms whose buttons navigate to query URLs. Those URLs return through
 * handleRequest to deleteTunnel, saveTunnel or applyWebSettings, which change the shared tunnels
 * vector or Settings and save them through IniSettings before the page is rebuilt.
 */
package client;

import app.util.IniSettings;
import app.util.Settings;
import app.util.TunnelServer;
import app.util.TunnelStats;
import ui.ConsoleLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Local HTTP interface showing traffic statistics and editing port mappings and proxy settings.
 */

public class WebInterface {	
	/**
	 * Chooses the footer that statsPage appends to the table layout: true adds the shutdown link,
	 * false closes the page without it.
	 */
	public boolean shutdownEnabled = true;
	public StatusSink listener = null;
	
	/**
	 * Replaced for each accepted connection in serve and closed once that connection has been
	 * answered.
	 */
	private DataInputStream requestReader = null;
	private PrintWriter responseWriter = null;

	Socket clientSocket;
	ServerSocket serverSocket;
	/**
	 * Set by the shutdown page or by stop. The serve loop reads it only between connections, so
	 * the current response is still sent.
	 */
	boolean shutdownRequested = false;
	
	public static final int HTTP_METHOD_NOT_ALLOWED = 405;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_OK = 200;
  
    /**
     * serve parses only what the first read returns, at most 2048 bytes, as the whole request.
     */
    byte[] requestBuffer = new byte[2048];    
    /**
     * Static, so every instance shares them. Each is -1 until the first statsPage call, then holds
     * the template index of the first blank character of one value cell.
     */
    static int inCompressedOffset = -1, outCompressedOffset = -1, totalCompressedOffset = -1;
    static int inUncompressedOffset = -1, outUncompressedOffset = -1, totalUncompressedOffset = -1;
    static int inRatioOffset = -1, outRatioOffset = -1, totalRatioOffset = -1;
    static int openTunnelsOffset = -1, lastRefreshOffset = -1;
    static int sinceInCompressedOffset = -1, sinceOutCompressedOffset = -1,
    	sinceTotalCompressedOffset = -1;
    static int sinceInUncompressedOffset = -1, sinceOutUncompressedOffset = -1,
    	sinceTotalUncompressedOffset = -1;
    static int sinceInRatioOffset = -1, sinceOutRatioOffset = -1, sinceTotalRatioOffset = -1;      
    /**
     * Layout for limited platforms. Each count sits after a colon in a run of 15 spaces, and each
     * ratio in a run of 5. The "running since" time is fixed when the class is initialised.
     */
    static String statsPageTemplate = (new StringBuffer("<html><head><title>relaybox.example Web Interface</title>")
    	.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">")
    	.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">")		
    	.append("</head><body>")
		.append("<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"web.html\" title=\"web\">web</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"about.html\" title=\"about\">about</a>")
		.append("<br>")    	        		
    	.append("<br>running since: ").append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()))).append("<br>")	
    	.append("<tt>")    	
    	.append("<b>in</b><br>")
    	.append("..compressed:               <br>")
    	.append("uncompressed:               <br>")
    	.append("compr. ratio:     <br>")
    	.append("<b>out</b><br>")
    	.append("..compressed:               <br>")
    	.append("uncompressed:               <br>")
    	.append("compr. ratio:     <br>")
    	.append("<b>total</b><br>")
    	.append("..compressed:               <br>")
    	.append("uncompressed:               <br>")
    	.append("</tt>").append("compr. ratio:     <br>").append("open tunnels:    ")
    	.append("<br><br>")
    	.append("<a href=\"shutdown.html\" title=\"shutdown\">shutdown</a>")
		.append("</body>")
    	.append("<HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>")		
		.toString());
    
    /**
     * Table layout. Each count cell holds 15 spaces and each ratio cell 4. A run of spaces after
     * "since last refresh:" receives the previous refresh time. statsPage appends one of the two
     * footers below.
     */
    static String statsPageTableTemplate = (new StringBuffer(
    	"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"")
    	.append("\"http://www.w3.org/TR/html4/loose.dtd\"><html>")
    	.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">")    		
    	.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">")
    	.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">")    		
    	.append("<title>relaybox.example Web Interface</title>")
    	.append("<style type=\"text/css\">")
    	.append("<!--")
    	.append(".style1 {")
    	.append("font-family: Verdana, Arial, Helvetica, sans-serif;")
    	.append("letter-spacing: 0.4px;")
    	.append("\tfont-size: .6em;")
    	.append("line-height: 1.5em;")
    	.append("font-weight: normal;")
    	.append("font-style: normal;")
    	.append("}--></style></head><body class=\"style1\">")
    	.append("<table width=\"100%\" height=\"100%\" align=\"center\"><tr><td align=\"center\" valign=\"top\">")
		.append("<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"web.html\" title=\"Web\">web</a>")   		
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"about.html\" title=\"about\">about</a>")
		.append("<br>")
    	.append("<br>running since: ").append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())))
    	.append("<table  border=\"0\" cellspacing=\"2\">")    	    	    	
    	.append("<tr>")
    	.append("<td></td>")
    	.append("<td bgcolor=\"#EEEEEE\">&nbsp;compressed&nbsp;</td>")
    	.append("<td bgcolor=\"#EEEEEE\">&nbsp;uncompressed&nbsp;</td>")
    	.append("<td bgcolor=\"#EEEEEE\">&nbsp;ratio&nbsp;</td>")
    	.append("</tr><tr>")
    	.append("<td align=\"right\">In:</td>")    	
    	.append("<td>               </td><td>               </td><td>    </td>")
    	.append("</tr><tr>")
    	.append("<td align=\"right\">Out:</td>")    	
    	.append("<td>               </td><td>               </td><td>    </td>")
    	.append("</tr><tr bgcolor=\"#99CC99\">")
    	.append("<td align=\"right\">Total:</td>")    	
    	.append("<td>               </td><td>               </td><td>    </td>")
    	.append("</tr>").append("</table>").append("<br>").append("open tunnels:    ").append("<br><br>")
    	.append("since last refresh:                              ")    
    	.append("<table  border=\"0\" cellspacing=\"2\">")
    	.append("<tr>")
    	.append("<td></td>")
    	.append("<td bgcolor=\"#EEEEEE\">&nbsp;compressed&nbsp;</td>")
    	.append("<td bgcolor=\"#EEEEEE\">&nbsp;uncompressed&nbsp;</td>")
    	.append("<td bgcolor=\"#EEEEEE\">&nbsp;ratio&nbsp;</td>")
    	.append("</tr><tr>")
    	.append("<td align=\"right\">In:</td>")    	
    	.append("<td>               </td><td>               </td><td>    </td>")
    	.append("</tr>")
    	.append("<tr>")
    	.append("<td align=\"right\">Out:</td>")    	
    	.append("<td>               </td><td>               </td><td>    </td>")
    	.append("</tr>")
    	.append("<tr bgcolor=\"#99CC99\">")
    	.append("<td align=\"right\">Total:</td>")    	
    	.append("<td>               </td><td>               </td><td>    </td>")
    	.append("</tr></table>").append("<br>").append("<a href=\"about.html\" title=\"about\">about</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"web.html\" title=\"Web\">web</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>")
		.append("&nbsp;|&nbsp;")    		
		.append("<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>")
    	.toString());

    /**
     * Closes the outer table opened by the table template and adds the shutdown link. It is used
     * when shutdownEnabled is true.
     */
    static String shutdownFooter = "<br><br><a href=\"shutdown.html\" title=\"shutdown\">shutdown</a></td></tr></table></body>"
    	+ "<HEAD>"
    	+ "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"
    	+ "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">"    		
    	+ "</HEAD></html>";
    static String plainFooter = "</td></tr></table></body></html>";
    
    /**
     * A fixed page, served unchanged on every request.
     */
    static final StringBuffer aboutPage = new StringBuffer(new StringBuffer().append(
    	"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"")
    	.append("\"http://www.w3.org/TR/html4/loose.dtd\"><html>")
    	.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">")
    	.append("<title>relaybox.example Web Interface - about</title>")
    	.append("<style type=\"text/css\">")
    	.append("<!--")
    	.append(".style1 {")
    	.append("font-family: Verdana, Arial, Helvetica, sans-serif;")
    	.append("letter-spacing: 0.4px;")
    	.append("\tfont-size: .6em;")
    	.append("line-height: 1.5em;")
    	.append("font-weight: normal;")
    	.append("font-style: normal;")
    	.append("}--></style>")
    	.append("</head>")
    	.append("<body>")
    	.append("<p align=\"center\" class=\"style1\">")
		.append("<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"web.html\" title=\"Web\">web</a>")   		
		.append("&nbsp;|&nbsp;about")
		.append("<br><br>")
    	.append("relaybox.example client Version: ").append(TunnelServer.defaultAddress).append("<br><br>")
    	.append("Visit: ")
    	.append("<a href=\"http://www.relaybox.example/\">www.relaybox.example</a>")
    	.append("<br><br>")
    	.append("Please set the following proxy settings for the connection you wish to use: ")
    	.append("<u>127.0.0.1 port 8080</u>.")
    	.append("<br>")
    	.append("Please refer to your system help or to relaybox.example " )
    	.append( "<a href=\"http://www.relaybox.example/support.html\" title=\"\">support</a>")
    	.append(" page on how to change proxy settings.")
    	.append("<br><br><a href=\"http://www.relaybox.example/termsofuse.html\">terms of use</a>")    	
    	.append("</p></body></html>")
    	.toString());
    
    static final StringBuffer mappingPageHeader = new StringBuffer(new StringBuffer()
    	.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"")
    	.append("\"http://www.w3.org/TR/html4/loose.dtd\">")
    	.append("<html><head><title>relaybox.example Web Interface - port mapping</title>")
    	.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">")
    	.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">")
    	.append("<style type=\"text/css\">")
    	.append("<!--")
    	.append(".style1 {")
    	.append("font-family: Verdana, Arial, Helvetica, sans-serif;")
    	.append("letter-spacing: 0.4px;")
    	.append("\tfont-size: .6em;")
    	.append("line-height: 1.5em;")
    	.append("font-weight: normal;")
    	.append("font-style: normal;")
    	.append("}--></style>")
    	.append("</head>")    		
    	.append("<script type=\"text/javascript\">\r\n<!--\r\n")
    	.append("var type = \"IE\";\r\n")
    	.append("BrowserSniffer();\r\n")
    	.append("function BrowserSniffer() {\r\n")
    	.append("if (navigator.userAgent.indexOf(\"Opera\")!=-1 && document.getElementById) type=\"OP\";\r\n")
    	.append("else if (document.all) type=\"IE\";\r\n")
    	.append("else if (document.layers) type=\"NN\";\r\n")
    	.append("else if (!document.all && document.getElementById) type=\"MO\";}\r\n")
    	.append("function ShowLayer(id, action){\r\n")
    	.append("if (type==\"IE\") eval(\"document.all.\" "
    			+ "+ id + \".style.visibility='\" + action + \"'\");\r\n")
    	.append("if (type==\"NN\") eval(\"document.\" "
    			+ "+ id + \".visibility='\" + action + \"'\");\r\n")
    	.append("if (type==\"MO\" || type==\"OP\") eval(\"document.getElementById('\" "
    			+ "+ id + \"').style.visibility='\" + action + \"'\");}\r\n")
    	.append("function filldata(form){\r\n")
    	.append("var str = form.selectlist.options[form.selectlist.selectedIndex].value;\r\n")
    	.append("var pos = str.indexOf(\";\");\r\n")
    	.append("form.server.value = str.substr(0, pos);\r\n")
    	.append("form.localport.value = str.substr(pos + 1, str.indexOf(\";\", pos + 1) - pos - 1);\r\n")
    	.append("form.remoteport.value = str.substring(str.lastIndexOf(\";\") + 1, str.indexOf(\"|\"));\r\n")
    	.append("form.usessl.checked = (str.substr(str.indexOf(\"|\") + 1, 1)==0)?0:1;\r\n")
    	.append("if(navigator.userAgent.indexOf(\"Symbian\")!=-1)\r\n")
    	.append("{form.usessl.disabled = (form.server.value==\"127.0.0.1\")?true:false;\r\n")
    	.append("}else\r\n{ShowLayer('ssl1', (form.server.value==\"127.0.0.1\")?'hidden':'visible');\r\n}}")
    	.append("//--></script>\r\n")
		.append("<body class=\"style1\" onLoad=")
		.append("\"document.formname.selectlist.selectedIndex=0\">")    		
    	.append("<table width=\"100%\" height=\"100%\" align=\"center\"><tr><td align=\"center\" valign=\"top\">")
    	.append(
			"<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>").append("&nbsp;|&nbsp;port mapping&nbsp;|&nbsp;")
		.append("<a href=\"web.html\" title=\"Web\">web</a>")
		.append("&nbsp;|&nbsp;")
		.append("<a href=\"about.html\" title=\"about\">about</a>")
		.append("<br><br>\r\n<form name=formname>\r\n")
    	.append("<select size=\"5\" name=\"selectlist\" onchange=\"filldata(this.form);\">\r\n")
    	.toString()); 
    /**
     * Delete navigates to mapping.html?d;<index>. Apply navigates to
     * mapping.html?a;<index>;<server>;<local>;<remote>|<0 or 1>, where index is the option's
     * position and 0 is the new-entry line. deleteTunnel and saveTunnel parse these formats.
     */
    static final StringBuffer mappingPageFooter = new StringBuffer(new StringBuffer().append(
    	"\r\n</select><br>")
    	.append("<table><tr><td>Server:</td><td><input name=server maxlength=50><br></td></tr>")
    	.append("<tr><td>Local Port: </td><td><input name=localport maxlength=5><br></td></tr>")
    	.append("<tr><td>Remote Port: </td><td><input name=remoteport maxlength=5><br></td></tr>")    	
    	.append("<tr id=\"ssl1\"><td>Use SSL:</td><td><input type=checkbox name=usessl><br></td></tr>")
    	.append(
    		"<tr><td><input type=button value=Delete OnClick=\"location = 'mapping.html?d;' + selectlist.selectedIndex;\"></td>")
    	.append("<td><input type=button value=Apply OnClick=\"location = 'mapping.html?a;' + selectlist.selectedIndex +" +
    		" ';' + server.value + ';' + localport.value + ';' + remoteport.value + '|'" +
    		" + ((usessl.checked==false)?0:1).toString();\"></td></tr></table></form></td></tr></table></body>" +   	
    		"<HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>")
    	.toString());
    
    /**
     * Opens the table whose rows proxySettingsForm supplies.
     */
    static final StringBuffer proxyPageHeader = new StringBuffer(new StringBuffer().append(
		"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"")
		.append("\"http://www.w3.org/TR/html4/loose.dtd\">")
		.append("<html><head><title>relaybox.example Web Interface - port mapping</title>")
        .append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">")
		.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">")    		
		.append("<style type=\"text/css\">")
		.append("<!--")
		.append(".style1 {")
		.append("font-family: Verdana, Arial, Helvetica, sans-serif;")
		.append("letter-spacing: 0.4px;")
		.append("\tfont-size: .6em;")
		.append("line-height: 1.5em;")
		.append("font-weight: normal;")
		.append("font-style: normal;")
		.append("}--></style>")
		.append("</head>")    		
		.append("<body class=\"style1\">")    		
		.append("<table width=\"100%\" height=\"100%\" align=\"center\"><tr><td align=\"center\" valign=\"top\">")
		.append("<a href=\"stat.html\" title=\"refresh stat\">statistics (refresh)</a>").append("&nbsp;|&nbsp;")
		.append("<a href=\"mapping.html\" title=\"port mapping\">port mapping</a>")
		.append("&nbsp;|&nbsp;")
		.append("web&nbsp;|&nbsp;")				
		.append("<a href=\"about.html\" title=\"about\">about</a>")
		.append("<br><br>\r\n<form name=formname>\r\n<br>")    		
		.append("<table>")
		.toString());    
	  	
	/**
	 * Apply navigates to web.html?a;<address>;<port>;<jpeg>;<gif index>;<memory index>, which
	 * applyWebSettings parses. The field names refer to inputs made by proxySettingsForm.
	 */
	static final StringBuffer proxyPageFooter = new StringBuffer(new StringBuffer()
		.append("<td><input type=button value=Apply OnClick=\"location = 'web.html?a;' + proxyaddr.value + ';' + proxyport.value + ';' + " +
			"pictqual.value + ';' + selectlist.selectedIndex + ';' + selectlistmem.selectedIndex;\"></td>")
		.append("</tr></table></form></td></tr></table></body>")    		
		.append("<HEAD><META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></HEAD></html>")
		.toString());

    /**
     * Totals at the previous statistics refresh, used for the "since last refresh" table.
     * lastRefreshMillis of -1 means no baseline has been taken yet.
     */
    private long lastUncompressedIn = 0, lastUncompressedOut = 0, lastCompressedIn = 0, lastCompressedOut = 0, lastRefreshMillis = -1;
    /**
     * Reused on every refresh: setTime only changes its value.
     */
    Date lastRefreshDate = new Date();
    
    /**
     * Body sent for the shutdown page and for any request after shutdown was requested.
     */
    static StringBuffer byeMessage = (new StringBuffer())
    	.append("<html>")
    	.append("<head>")
    	.append("<title>relaybox.example</title>")
    	.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">")
    	.append("</head>")
    	.append("<body>")
    	.append("<pre>")
		.append("<TT>bye...</TT>")
    	.append("</pre>")
    	.append("</BODY>")    	
    	.append("</HTML>");
    /**
     * Hold the most recent page and header. Each request overwrites them.
     */
    StringBuffer lastPage = null, responseHeader = null;
    
    /**
     * The counters shown on the statistics page. The same object is passed to each
     * PortMapping.start.
     */
    TunnelStats statsSource = null;        
    
    /**
     * Built on each request, so the form always shows the current Settings. A proxy port of 0
     * gives an empty field. The memory option is chosen from the buffer size: above 8 KB is High,
     * exactly 8 is Medium, below is Low. These match the values 64, 8 and 1 that applyWebSettings
     * stores.
     */
    StringBuffer proxySettingsForm() {    	
    	return new StringBuffer(new StringBuffer()
    		.append("<tr><td>Parent Proxy Address:</td><td><input name=proxyaddr value=\"").append(Settings.getProxyHost())
    			.append("\" maxlength=50><br></td></tr>")    			    		
    		.append("<tr><td>Parent Proxy Port: </td><td><input name=proxyport value=\"").append((Settings.getProxyPort()==0)?"":String.valueOf(Settings.getProxyPort()))
    			.append("\" maxlength=5><br></td></tr>")    			    			    			    		
    		.append("<tr><td>JPEG Quality, %: </td><td><input name=pictqual value=").append(Settings.getJpegQuality())
    			.append(" maxlength=5><br></td></tr>")    			    			    			
    		.append("<tr><td>GIF Quality:</td><td><select size=\"1\" name=\"selectlist\">")
			.append("<option value=0 ").append((Settings.getGifQuality()==0)?"SELECTED":"").append(">Original")
			.append("<option value=1 ").append((Settings.getGifQuality()==1)?"SELECTED":"").append(">Good")
			.append("<option value=2 ").append((Settings.getGifQuality()==2)?"SELECTED":"").append(">Medium")
			.append("<option value=3 ").append((Settings.getGifQuality()==3)?"SELECTED":"").append(">Low")    			
			.append("</select></td></tr>")    		
    		.append("<tr><td>Memory usage : </td>")
			.append("<td><select size=\"1\" name=\"selectlistmem\">")
			.append("<option value=0 ").append((Settings.getBufferSizeKb()>8)?"SELECTED":"").append(">Hight")
			.append("<option value=1 ").append((Settings.getBufferSizeKb()==8)?"SELECTED":"").append(">Medium")
			.append("<option value=2 ").append((Settings.getBufferSizeKb()<8)?"SELECTED":"").append(">Low")    			
			.append("</select></td></tr>")
			.append("<tr><td>(more memory, better compression)</td></tr>").toString());    		    			                				
    }
              
    /**
     * Writes a status line with no reason phrase and three headers, but no blank line: each caller
     * appends "\r\n" before the body. The content length counts characters of the page buffer.
     */
    StringBuffer httpHeader(int contentLength) {
        return (new StringBuffer("HTTP/1.0 "+HTTP_OK))
		    .append("\r\n")
			.append("Content-length: ").append(contentLength).append("\r\n")
			.append("Content-type: " + "text/html").append("\r\n")
			.append("Cache-Control: no-cache").append("\r\n");        	
        }
    
    /**
     * Replaces characters in place, so the buffer's length, and with it the Content-length, stays
     * the same. s must fit in the blank run at offset, or it overwrites the markup after it.
     * Writing past the end makes setCharAt throw StringIndexOutOfBoundsException.
     */
    void overwriteAt(StringBuffer buf, int offset, String s) {
        int length = s.length();
        for (int i=0; i< length; i++) {
            buf.setCharAt(i + offset, s.charAt(i));
        }
    }
    
    /**
     * The first option is the new entry, so option i+1 stands for tunnels element i. Each value
     * reads host;local;remote|ssl|jpegQuality. A label gets the prefix "inactive:" when the
     * mapping has no server thread or that thread is not alive. With no tunnel list, only the new
     * entry is returned.
     */
    StringBuffer tunnelOptions() {    	
    	StringBuffer result = new StringBuffer(1024).append("\r\n<option value=\";;|0\">\r\n--New Entry--\r\n");
    	if (tunnels == null) {
    		return result;
    	}
    	Enumeration tunnelsEnumeration = tunnels.elements();    	
    	while(tunnelsEnumeration.hasMoreElements()) {
    		PortMapping pm = (PortMapping)tunnelsEnumeration.nextElement();
			result.append("<option value=\"").append(pm.host).append(";").append(pm.localPort).append(";").append(pm.remotePort).append("|")
		    	.append(pm.useSsl?1:0).append("|").append(Settings.getJpegQuality()).append("\">\r\n")
		    	.append(pm.tunnelServer == null? "inactive:" : !pm.tunnelServer.isAlive()? "inactive:" : "").append(pm.host).append("\r\n");
    	}
    	return result;
    }
    
    /**
     * Fills a copy of the chosen template with totals and compression ratios. On the table layout
     * it also fills the change since the previous call and moves the baseline forward.
     */
    StringBuffer statsPage() {
    	String template;    	
    	
    	// The template not chosen is set to null. Settings.isLimitedPlatform must therefore keep
    	// the same value across calls.
    	if (Settings.isLimitedPlatform) {
    		template = statsPageTemplate;
    		statsPageTableTemplate = null;
    	} else {
    		// The footer is appended before the offsets are located, so the offsets index this
    		// exact string, which is copied again at each call.
    		template = new StringBuffer(statsPageTableTemplate)
    			.append(shutdownEnabled? shutdownFooter : plainFooter).toString();
    		statsPageTemplate = null;
    	}
    	    	
    	// locate the blank cells once; the numbers are later written over them in place
    	if (inCompressedOffset == -1) {
    		// Each blank cell is matched with its surrounding markup. This keeps the search from
    		// stopping at other runs of spaces.
    		String cellPadding = Settings.isLimitedPlatform? ":               <br>" : "<td>               </td>";
    		String ratioPadding = Settings.isLimitedPlatform? ":     <br>" : "<td>    </td>";
    		// Skips the leading "<td>" (4 characters) or ": " (2), so each offset lands on the
    		// first space of the cell.
    		int cellOffset = Settings.isLimitedPlatform? 2 : 4;
    		
    		// Each search starts after the cell found before it. This makes the nine cells come
    		// out in page order: in, out, total, each as compressed, uncompressed, ratio.
    		inCompressedOffset = template.indexOf(cellPadding) + cellOffset; 
    		// Starting 15 characters further steps over the 15-space cell just found, so the next
    		// match is the following cell.
    		inUncompressedOffset = template.indexOf(cellPadding, inCompressedOffset + 15) + cellOffset;
    		inRatioOffset = template.indexOf(ratioPadding, inUncompressedOffset + 15) + cellOffset;        		
    		outCompressedOffset = template.indexOf(cellPadding, inRatioOffset) + cellOffset ;
    		outUncompressedOffset = template.indexOf(cellPadding, outCompressedOffset + 15) + cellOffset;
    		outRatioOffset = template.indexOf(ratioPadding, outUncompressedOffset + 15) + cellOffset;
    		totalCompressedOffset =  template.indexOf(cellPadding, outRatioOffset) + cellOffset;        		
    		totalUncompressedOffset = template.indexOf(cellPadding, totalCompressedOffset + 15) + cellOffset;
    		totalRatioOffset = template.indexOf(ratioPadding, totalUncompressedOffset + 15) + cellOffset;        		
    		// Adding 14 skips "open tunnels:" (13 characters) and one space, so the count goes
    		// into the spaces that follow.
    		openTunnelsOffset = template.indexOf("open tunnels:") + 14;
			if (!Settings.isLimitedPlatform) {
				// The date starts after "last refresh: ". The following searches start there, so
				// they reach only the second table's cells.
				lastRefreshOffset = template.indexOf("last refresh:") + 14;
				// A fixed 4 is used because only the table layout, with its "<td>" prefix, reaches
				// this block.
				sinceInCompressedOffset = template.indexOf(cellPadding, lastRefreshOffset) + 4;
				sinceInUncompressedOffset = template.indexOf(cellPadding, sinceInCompressedOffset + 15) + 4;
				sinceInRatioOffset = template.indexOf(ratioPadding, sinceInUncompressedOffset + 15) + 4;
				sinceOutCompressedOffset = template.indexOf(cellPadding, sinceInRatioOffset) + 4;
				sinceOutUncompressedOffset = template.indexOf(cellPadding, sinceOutCompressedOffset + 15) + 4;
				sinceOutRatioOffset = template.indexOf(ratioPadding, sinceOutUncompressedOffset + 15) + 4;
				sinceTotalCompressedOffset = template.indexOf(cellPadding, sinceOutRatioOffset) + 4;
				sinceTotalUncompressedOffset = template.indexOf(cellPadding, sinceTotalCompressedOffset + 15) + 4;
				sinceTotalRatioOffset = template.indexOf(ratioPadding, sinceTotalUncompressedOffset + 10) + 4;
			}
    	}
    	
    	// Each counter is read once and reused for its own cell, the total and the ratios.
    	long inCompressed = statsSource.getInCompressed();
    	long inUncompressed = statsSource.getInUncompressed();
    	long outCompressed = statsSource.getOutCompressed();
    	long outUncompressed = statsSource.getOutUncompressed();
    	long inRatio;    	
    	
    	// A zero uncompressed count gives 0% and avoids division by zero. Otherwise the ratio is
    	// the share saved, in whole percent: 30 compressed of 120 uncompressed gives 100 -
    	// 3000/120 = 75.
    	if (inUncompressed == 0) {
    		inRatio = 0;
    	} else {
    		inRatio = 100 - (100 * inCompressed / inUncompressed); 
    	}
    	
    	long outRatio;
       	if (outUncompressed == 0) {
    		outRatio = 0;
    	} else {
    		outRatio = 100 - (100 * outCompressed / outUncompressed); 
    	}
    	
    	long totalRatio;
    	// The total ratio comes from the summed counts, not from the two ratios. With in 30/120
    	// and out 50/50 it is 100 - 8000/170 = 100 - 47 = 53.
    	if (inUncompressed + outUncompressed == 0) {
    		totalRatio = 0;
    	} else {
    		totalRatio = 100 - (100 * (inCompressed + outCompressed) / (inUncompressed + outUncompressed));
    	}

    	// A copy, so the template keeps its blanks for the next call.
    	StringBuffer result = new StringBuffer(template); 
    	
    	// formatCount and unitSuffix together must fit in the 15-space cell.
    	overwriteAt(result, inCompressedOffset, (new StringBuffer(
    			Settings.formatCount(inCompressed))).append(Settings.unitSuffix(inCompressed)).toString());        	        	
    	overwriteAt(result, outCompressedOffset, (new StringBuffer(
    			Settings.formatCount(outCompressed))).append(Settings.unitSuffix(outCompressed)).toString());        	        	
    	overwriteAt(result, totalCompressedOffset, (new StringBuffer(
    			Settings.formatCount(inCompressed + outCompressed))).append(Settings.unitSuffix(inCompressed + outCompressed)).toString());        	        	
    	overwriteAt(result, inUncompressedOffset, (new StringBuffer(
    			Settings.formatCount(inUncompressed))).append(Settings.unitSuffix(inUncompressed)).toString());        	        	
    	overwriteAt(result, outUncompressedOffset, (new StringBuffer(
    			Settings.formatCount(outUncompressed))).append(Settings.unitSuffix(outUncompressed)).toString());        	        	
    	overwriteAt(result, totalUncompressedOffset, (new StringBuffer(
    			Settings.formatCount(inUncompressed + outUncompressed))).append(Settings.unitSuffix(inUncompressed + outUncompressed)).toString());        	        	
    	// The ratio text, for example "75%", must fit in the 4-character ratio cell.
    	overwriteAt(result, inRatioOffset, (new StringBuffer().append(inRatio).append("%")).toString());        	        	        	        		
    	overwriteAt(result, outRatioOffset, (new StringBuffer().append(outRatio).append("%")).toString());        	        	        	        		
    	overwriteAt(result, totalRatioOffset, (new StringBuffer().append(totalRatio).append("%")).toString());
		overwriteAt(result, openTunnelsOffset, (new StringBuffer().append(statsSource.getOpenTunnels())).toString());

		// The limited layout has no "since" table, so no baseline is kept for it.
		if (Settings.isLimitedPlatform) {
			return result;
		}
    			        	
    	// The first call only records the baseline. The "since" table is left blank this time.
    	if (lastRefreshMillis == -1) {        
	        lastUncompressedIn = inUncompressed;
	        lastUncompressedOut = outUncompressed;
	        lastCompressedIn = inCompressed;
	        lastCompressedOut = outCompressed;
	        lastRefreshMillis = System.currentTimeMillis();
        	return result;
        }
    	
    	// since last refresh    	
		long sinceInCompressed = inCompressed - lastCompressedIn;		
    	// The differences between the current totals and the baseline, shown in the second table.
    	long sinceInUncompressed = inUncompressed - lastUncompressedIn;
    	long sinceOutCompressed = outCompressed - lastCompressedOut;
    	long sinceOutUncompressed = outUncompressed - lastUncompressedOut;
    	long sinceInRatio;    	
    	
    	if (sinceInUncompressed == 0) {
    		sinceInRatio = 0;
    	} else {
    		sinceInRatio = 100 - (100 * sinceInCompressed / sinceInUncompressed); 
    	}
    	
    	long sinceOutRatio;
       	if (sinceOutUncompressed == 0) {
       		sinceOutRatio = 0;
    	} else {
    		sinceOutRatio = 100 - (100 * sinceOutCompressed / sinceOutUncompressed); 
    	}
    	
    	long sinceTotalRatio;
    	if (sinceInUncompressed + sinceOutUncompressed == 0) {
    		sinceTotalRatio = 0;
    	} else {
    		sinceTotalRatio = 100 - (100 * (sinceOutCompressed + sinceInCompressed) / 
    				(sinceInUncompressed + sinceOutUncompressed));
    	}
    	    	    	    	
    	overwriteAt(result, sinceInCompressedOffset, (new StringBuffer(
    			Settings.formatCount(sinceInCompressed))).append(Settings.unitSuffix(sinceInCompressed)).toString());        	        	
    	overwriteAt(result, sinceOutCompressedOffset, (new StringBuffer(
    			Settings.formatCount(sinceOutCompressed))).append(Settings.unitSuffix(sinceOutCompressed)).toString());        	        	
    	overwriteAt(result, sinceTotalCompressedOffset, (new StringBuffer(
    			Settings.formatCount(sinceInCompressed + sinceOutCompressed))).append(Settings.unitSuffix(sinceInCompressed + sinceOutCompressed)).toString());        	        	
    	overwriteAt(result, sinceInUncompressedOffset, (new StringBuffer(
    			Settings.formatCount(sinceInUncompressed))).append(Settings.unitSuffix(sinceInUncompressed)).toString());        	        	
    	overwriteAt(result, sinceOutUncompressedOffset, (new StringBuffer(
    			Settings.formatCount(sinceOutUncompressed))).append(Settings.unitSuffix(sinceOutUncompressed)).toString());        	        	
    	overwriteAt(result, sinceTotalUncompressedOffset, (new StringBuffer(
    			Settings.formatCount(sinceInUncompressed + sinceOutUncompressed))).append(Settings.unitSuffix(sinceInUncompressed + sinceOutUncompressed)).toString());        	        	
    	overwriteAt(result, sinceInRatioOffset, (new StringBuffer().append(sinceInRatio).append("%")).toString());        	        	        	        		
    	overwriteAt(result, sinceOutRatioOffset, (new StringBuffer().append(sinceOutRatio).append("%")).toString());
    	overwriteAt(result, sinceTotalRatioOffset, (new StringBuffer().append(sinceTotalRatio).append("%")).toString());        	        	        	        		
    	
    	// Shows when the previous refresh happened. It is read before lastRefreshMillis is updated
    	// below.
    	lastRefreshDate.setTime(lastRefreshMillis);
    	overwriteAt(result, lastRefreshOffset, DateFormat.getDateTimeInstance().format(lastRefreshDate));        			
        	        	        			
    	// Adding each difference sets the baseline to the current totals for the next call.
    	lastUncompressedIn += sinceInUncompressed;
    	lastUncompressedOut += sinceOutUncompressed;
    	lastCompressedIn += sinceInCompressed;
    	lastCompressedOut += sinceOutCompressed;
    	lastRefreshMillis = System.currentTimeMillis();    
    	
    	return result;
    }

    /**
     * Rebuilt on every request, so the list reflects any change just made to tunnels.
     */
    StringBuffer mappingPage() {
    	return new StringBuffer()
    		.append(mappingPageHeader)
    		.append(tunnelOptions())    		
    		.append(mappingPageFooter);
    }        
    
    /**
     * Settings are read at build time, so the page shows values applied just before.
     */
    StringBuffer webPage() {    	
    	return new StringBuffer()
    		.append(proxyPageHeader)    		
    		.append(proxySettingsForm())
    		.append(proxyPageFooter);
    }

    /**
     * "/mapping.html?d;3" yields 3 and removes tunnels element 2. Index 0 (the new entry) and
     * index 1 (the first mapping) are ignored, so the first mapping cannot be deleted. A
     * non-numeric index changes nothing.
     */
    void deleteTunnel(String request) {
    	String tunnelIdStr = request.substring(request.indexOf(";") + 1, request.length());
		int tunnelId = -1;
		try {
			tunnelId = Integer.parseInt(tunnelIdStr);
		} catch (NumberFormatException nfe) {
			return;
		}

		if (tunnelId == 0 || tunnelId == 1) return;
		
		PortMapping existingTunnel = (PortMapping)tunnels.elementAt(tunnelId - 1);		
		
		if (existingTunnel != null) {
			// The mapping is stopped before it leaves the list. The list that remains is then
			// saved.
			existingTunnel.stop();
			tunnels.removeElement(existingTunnel);
			IniSettings.saveTunnels(tunnels);
		}				
		existingTunnel = null;
    }
        
    /**
     * Replaces every fromStr. offset tracks how far the rebuilt text has shifted from request.
     * "a%20b%20c" becomes "a b%20c" and offset 2, then the second match at 3 copies request from
     * 3+3+2 = 8, giving "a b c".
     */
    private String replaceAll(String request, String fromStr, String toStr) {
        StringBuffer result = new StringBuffer(request);
        int offset = 0, index;
        while((index = (result.toString()).indexOf(fromStr)) != -1) {
            result.setLength(index);
            result.append(toStr);
            result.append(request.substring(index + fromStr.length() + offset));
            offset += fromStr.length() - toStr.length();
        }
        return result.toString();
    }

	/**
	 * Parses "/mapping.html?a;<id>;<host>;<local>;<remote>|<ssl>". For example
	 * "/mapping.html?a;0;host.example;1110;110|0" adds a mapping with SSL off.
	 */
	void saveTunnel(String request) {
		int index1 = request.indexOf(";"),
			index2 = request.indexOf(";", index1 + 1),
			index3 = request.indexOf(";", index2 + 1),
			index4 = request.indexOf(";", index3 + 1),
			barIndex = request.indexOf("|", index4 + 1);

		// All four semicolons and the bar must be present. Otherwise the request is ignored.
		if (index1 < 0 || index2 < 0 || index3 < 0 || index4 < 0 || barIndex < 0) return;

		int tunnelId;
		String tunnelIdStr = request.substring(index1 + 1, index2);
		tunnelId = -1;
		try {
			tunnelId = Integer.parseInt(tunnelIdStr);
		} catch (NumberFormatException nfe) {
			return;
		}
		
		String host = request.substring(index2 + 1, index3).trim(),
			localPort = request.substring(index3 + 1, index4).trim(),				
			remotePort = request.substring(index4 + 1, request.indexOf("|")).trim(),
			useSslCell = request.substring(barIndex + 1, request.length()).trim();

		// A blank host or port leaves the mappings unchanged.
		if ((host.trim().length() == 0) || (localPort.trim().length() == 0) ||	(remotePort.trim().length() == 0)) return;
			
		// %20 is the only escape decoded. Any other percent escape stays literal.
		host = replaceAll(host, "%20", " ");
		PortMapping result;

		// A new mapping is started first. It is added and saved only if start succeeds.
		if (tunnelId == 0) {
			result = new PortMapping(localPort, host, remotePort, useSslCell.equals("1"));			
		    try {
				result.start(statsSource);
			} catch (UnknownHostException e) {					
				return;
			} catch (IOException e) {				
				return;
			}
			tunnels.addElement(result);			
		} else { // edit existing
			// Option index id stands for element id-1, as in tunnelOptions.
			result = (PortMapping)tunnels.elementAt(tunnelId - 1);
			if (result == null) return;
			// The first mapping keeps its host and always has SSL off. Only its ports can change.
			if (tunnelId != 1) {
				result.host = host;
			}
			result.localPort = localPort;
			result.remotePort = remotePort;
			if (tunnelId == 1) {
				result.useSsl = false;
			} else {
				result.useSsl = useSslCell.equals("1");
			}
			// The mapping is restarted with the new values. If that fails, the changed fields stay
			// in memory but are not saved.
			try {
				result.start(statsSource);
			} catch (UnknownHostException e) {
				e.printStackTrace();				
				return;
			} catch (IOException e) {
				e.printStackTrace();				
				return;
			}
		}
		IniSettings.saveTunnels(tunnels);			
	}
	
	/**
	 * Parses "/web.html?a;<address>;<port>;<jpeg>;<gif>;<memory>", for example
	 * "/web.html?a;proxy;3128;50;1;2". Fewer than five separators leaves Settings unchanged.
	 */
	void applyWebSettings(String request) {
		int index1 = request.indexOf(";"),										
			index2 = request.indexOf(";", index1 + 1),
			index3 = request.indexOf(";", index2 + 1),
			index4 = request.indexOf(";", index3 + 1),
			index5 = request.indexOf(";", index4 + 1);											

		if (index1 < 0 || index2 < 0 || index3 < 0 || index4 < 0 || index5 < 0) return;

		String 
			proxyaddr = request.substring(index1 + 1, index2).trim(),
			proxyport = request.substring(index2 + 1, index3).trim(),
			pictqual = request.substring(index3 + 1, index4).trim(),										
			qualitymode = request.substring(index4 + 1, index5).trim(),
			memusage = request.substring(index5 + 1, request.length()).trim(),
			paddr = replaceAll(proxyaddr, "%20", " ");                    							
		// An exception stops the remaining setters and the save. Setters that already ran stay
		// applied in memory.
		try {
			Settings.setProxy(paddr, proxyport);				

			Settings.setJpegQuality(pictqual);
			Settings.setGifQuality(qualitymode);
			// Memory index 2 selects 1 KB, 1 selects 8 KB, and anything else selects 64 KB.
			Settings.setBufferSizeKb(memusage.equals("2")? "1" : memusage.equals("1")? "8" : "64");
			IniSettings.saveSettings();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the full response, header and body, for one raw request, or null when the request is
	 * null.
	 */
	StringBuffer handleRequest(String request) {
		if (request == null) return null;

		StringBuffer errorResponse;

		// Once shutdown has been requested, every request gets the goodbye page.
		if (shutdownRequested) {					
			responseHeader = httpHeader(byeMessage.length());
			shutdownRequested = true;
           	return responseHeader.append("\r\n").append(byeMessage);            	
		}

		if (request.startsWith("GET ")) {
			String choice;
			int index = request.indexOf(" ");				
			// The path lies between the first and second spaces. "GET /mapping.html?d;3 HTTP/1.1"
			// yields "/mapping.html?d;3".
			choice = request.substring(index + 1, request.indexOf(" ", index + 1)).trim();

			if (choice.equals("/") || choice.equals("/stat.html")) {
				lastPage = statsPage();									

				responseHeader = httpHeader(lastPage.length());
				return responseHeader.append("\r\n").append(lastPage);				
			} else if (choice.equals("/shutdown.html")) {
				// The flag makes serve leave its loop after sending this response.
				responseHeader = httpHeader(byeMessage.length());
				shutdownRequested = true;                	
				return responseHeader.append("\r\n").append(byeMessage);
			} else if (choice.equals("/about.html")) {					

				responseHeader = httpHeader(aboutPage.length());
				return responseHeader.append("\r\n").append(aboutPage);				
			} else if (choice.equals("/mapping.html")) {

				lastPage = mappingPage();

				responseHeader = httpHeader(lastPage.length());
				return responseHeader.append("\r\n").append(lastPage);
		        
			} else if (choice.startsWith("/mapping.html?d;")) {
				
				// The change is applied first, so the rebuilt page lists the result.
				deleteTunnel(choice);
				lastPage = mappingPage();

				responseHeader = httpHeader(lastPage.length());
				return responseHeader.append("\r\n").append(lastPage);
				
			} else if (choice.startsWith("/mapping.html?a;")) {
				
				saveTunnel(choice);
				lastPage = mappingPage();

				responseHeader = httpHeader(lastPage.length());
				return responseHeader.append("\r\n").append(lastPage);
				
			} else if (choice.startsWith("/web.html?a;")) {

				applyWebSettings(choice);
				lastPage = webPage();					

				responseHeader = httpHeader(lastPage.length());
				return responseHeader.append("\r\n").append(lastPage);				
			} else if (choice.startsWith("/web.html")) {
				lastPage = webPage();					
				
				responseHeader = httpHeader(lastPage.length());
				return responseHeader.append("\r\n").append(lastPage);
			} else {				
				// Unknown paths get only a status line, with no headers or body.
				errorResponse = new StringBuffer()
				    .append("HTTP/1.0 ")
				    .append(HTTP_NOT_FOUND)
				    .append("\r\n");				
				
				return errorResponse;
			}
		} else {				
			// Any method other than GET gets only a status line.
			errorResponse = new StringBuffer()
			    .append("HTTP/1.0 ")
			    .append(HTTP_METHOD_NOT_ALLOWED)
			    .append("\r\n");				

			return errorResponse;
		}		
	}
	
    public void serve() throws Exception {
        serverSocket = new ServerSocket(Settings.webPort , 2, InetAddress.getByName("127.0.0.1"));               
                
        // Checked only after each connection is answered, so a shutdown request still receives its
        // page.
        while(!shutdownRequested) {            
            clientSocket = serverSocket.accept();
            
            requestReader = new DataInputStream(clientSocket.getInputStream());
            responseWriter = new PrintWriter(clientSocket.getOutputStream(), true);
            
            // A connection that ends without a request (a browser's unused spare one) gets no answer.
            if (requestReader.read(requestBuffer) > -1) {
                // The whole buffer is decoded with the platform charset, and handleRequest parses
                // only its first line.
                responseWriter.print(handleRequest(new String(requestBuffer)));
            }
            responseWriter.flush();
            // Each connection is closed after one response, so every request needs a new
            // connection.
            try {
                requestReader.close();
                responseWriter.close();
                clientSocket.close();
            } catch (IOException e) {
            }
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }
    
    /**
     * Closing the server socket makes a blocked accept throw SocketException, which ends serve by
     * exception instead of by the loop condition.
     */
    public void stop() {
        shutdownRequested = true;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
    }
    
	/**
	 * PortMapping entries in list order. It may be null, which tunnelOptions and main allow for.
	 */
	Vector tunnels;
	
	/**
	 * Loads the mappings and starts each one. serve then blocks until shutdown, after which main
	 * stops every mapping's server.
	 */
	public static void main(String[] args) {
		if (!Settings.parseArgs(args, Settings.usageText)) return;
		try {
			WebInterface webInterface = new WebInterface(IniSettings.loadTunnels(), new ConsoleLogger());
			
			// Any mapping that fails to start throws into the catch below, and the program exits
			// with status 1.
			if (webInterface.tunnels != null) {
			    Enumeration tunnelsEnum = webInterface.tunnels.elements();						
			    while(tunnelsEnum.hasMoreElements()) {
			    	((PortMapping)tunnelsEnum.nextElement()).start(webInterface.statsSource);
			    } 					
			}	
			
	        System.out.println();
	        System.out.println("To change application's preferences: http:\\\\127.0.0.1:" +
							Settings.webPort + "\\");	         
	        // Returns only after a shutdown request. stop makes accept throw, which is caught
	        // below.
	        webInterface.serve();	       
			// Only mappings that have a server thread need stopping.
			if (webInterface.tunnels != null) {
				Enumeration tunnelsEnumeration = webInterface.tunnels.elements();						
				while(tunnelsEnumeration.hasMoreElements()) {
					PortMapping pm = ((PortMapping)tunnelsEnumeration.nextElement());					
					if (pm.tunnelServer != null) {					
						pm.tunnelServer.stop();
					}
				}
			}
		} catch (Exception e) {
			// Any failure prints its message and exits with status 1.
			System.out.println(e.getMessage());
			System.exit(1);
		}          
		Thread.yield();
		System.out.println("\n...bye...\n");
		System.exit(0);
	}

	/**
	 * Keeps the given list and counters. The list is used as is, not copied, so later edits change
	 * the caller's vector.
	 */
	public WebInterface(Vector tunnels, TunnelStats statistics) {
		this.tunnels = tunnels; 		
		this.statsSource = statistics;
	}
	
}
