/*
 * Fixed HTTP keyword list in which each keyword's array index is its dictionary code, with index 0
 * reserved for Settings.PLAIN_FRAME_TAG.
 */
package codec;

import app.util.Settings;

public class HttpKeywords {

	public static final String[] keywords={
			Settings.PLAIN_FRAME_TAG,
			// 1
			"GET ", "HEAD ", "POST ", "CONNECT ",
			// 5
			"HTTP/1.1", "HTTP/1.0",
			// 7
			"Accept: */*\r\n","Accept: ",
			"Accept-Language: en","Accept-Language: ",
			"Accept-Encoding: gzip, deflate","Accept-Encoding: ", "Accept-Charset: ", "Accept-Ranges: ",
			// 15
			"Authorization: ", "Age: ", "Expires: ", "ETag: ", "Expect: ",
			"User-Agent: Mozilla/",
			// 21	  
			"User-Agent: ", "Host: ",
			// 23 
			"Server: ", "Set-Cookie: ","Proxy-Connection: ", "Proxy-Authorization: ", "Pragma: ",
			"Cookie: ", "Content-Length: ", "Content-Type: ", "Content-Location: ",
			"Connection: ", "Cache-Control: ",
			// 34 
			"From: ", "Date: ", "Vary: ", "If-Match: ",
			"If-Modified-Since: ", "If-None-Match: ", "If-Range: ", "If-Unmodified-Since: ",
			"Last-Modified: ", "Max-Forwards: ", "Range: ", "Referer: ",
			// 46
			"X-Cache: ", "X-Cache: MISS from proxy.example\r\n",
			// 48
			"Apache", "Unix", "Windows", "Microsoft", "Safari", "(Unix)", "(Linux)",
			"Macintosh", "PPC Mac OS X", "AppleWebKit", "Linux", "MSIE", "Opera", "Symbian OS", "SonyEricsson", ".NET",
			// 64        
			"http://www.", "http://", "www.", ".com/", ".com", ".org/", ".org", ".net/", ".net",
			"GMT", "Mon, ", "Tue, ", "Wed, ", "Thu, ", "Fri, ", "Sat, ", "Sun, ",
			" Jan ", " Feb ", " Mar ", " Apr ", " May ", " Jun ", " Jul ", " Aug ", " Sep ", " Oct ", " Nov ", " Dec ",
			"2004", "2005",
			// 95
			"image/gif", "image/jpeg", "image/pjpeg", "image/png", "image/",
			"text/html", "text/", "application/",
			"msword", "x-shockwave-flash", "*/*",
			// 106
			"negotiate", "accept",
			"compatible", "gzip", "deflate",
			"bytes",
			// 112
			"200 OK", "304 Not Modified", "302 Moved Temporarily",
			"from",
			"keep-alive", "Keep-Alive", "close",
			"no-cache", "charset",
			// 121
			"PHP", "iso-8859-1", "windows", "utf-8",
			// 125
			"\r\n" };
}
