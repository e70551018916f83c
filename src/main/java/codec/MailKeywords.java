/*
 * Fixed mail-protocol keyword list in which each keyword's index is its code, with index 0 being
 * Settings.PLAIN_FRAME_TAG; like the HTTP list, it has exactly 126 entries, the most TrieIndex
 * accepts.
 */
package codec;

import app.util.Settings;

public class MailKeywords {
	
	/**
	 * No two entries may be identical, since TrieIndex exits on a duplicate. Near pairs like "+OK
	 * " (20) and "+OK" (21) are fine: for input "+OK ready" the trie returns 20, the longer match.
	 * Inserting an entry shifts every later code.
	 */
	public static final String[] keywords = {Settings.PLAIN_FRAME_TAG,
		     "HELO ", "EHLO ", "RSET", "MAIL FROM:<", "RCPT TO:<", "DATA",
				"QUIT", "SEND FROM:<", "VRFY ", "EXPN ", "USER ", "PASS ",
				"STAT", "LIST", "RETR ", "DELE ", "TOP ", "UIDL ", "APOP", "+OK ",
				"+OK", "-ERR ", "-ERR", "Subject:", "Return-Path:",
				"Received: from", "MIME-Version:", "Message-ID:",
				"Content-Transfer-Encoding:", "Content-Type:", "Content-Length:",
				"Return-Receipt-To:", "multipart/report;",
				"report-type=", "X-MimeOLE:", "POP3", "mail", "server", "send",
				"message", "250", "assword ", "octets", "required", "visible", "hidden",
				"ready", "command", "accepted", "deleted", "authorization",
				"+OK 0 0\r\n",
				"CHECK","CLOSE","EXPUNGE","EXISTS","RECENT","NOOP","APPEND ","AUTHENTICATE ",
				"BAD ","BYE ",  "CAPABILITY ","COPY ",  "CREATE ", "DELETE ", "EXAMINE ", "FETCH ",
				"FLAGS ",  "LIST ", "LOGOUT ", "LOGIN ", "LSUB ", "NO ", "OK ", 
				"PREAUTH ", "RENAME ", "SEARCH ", "SELECT ", "SUBSCRIBE ", "STATUS ", 
				"STORE ", "TEXT ", "UID ", "UNSUBSCRIBE ",
				"ALERT", "ALL", "ANSWERED", "DELETED", "FIELDS", "FLAGGED",
				"HEADER", "MESSAGES", "PARSE", "READ-ONLY", 
				"READ-WRITE", "SEEN", "TEXT",
				"TRYCREATE", "UIDNEXT", "UIDVALIDITY", "UNANSWERED", "UNDELETED", 
				"UNFLAGGED", "UNSEEN",
				"BCC ", "BEFORE ", "BODY ", "CC ", "CHARSET ", "FROM ", "LARGER ", "INTERNALDATE ",
				"MAILBOX ", "PERMANENTFLAGS ", "SENTBEFORE ", "SENTON ",
				"SENTSINCE ", "SMALLER ", "SUBJECT ", "TO ", "UIDVALIDITY ", "UNKEYWORD ",
				"UNSEEN ",
				"\r\n"
				};
		
}
