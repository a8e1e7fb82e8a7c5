package com.ralvono.jmyp.ftp;

public class Util {
	/** The client version, sent after the password at every login. */
	public static final String VERSION = "2.0";
	/** The cloud server; the system property jmyp.server points it elsewhere. */
	public static final String SERVER = System.getProperty("jmyp.server", "203.0.113.10");
	public static final int PORT = Integer.getInteger("jmyp.port", 5050);
	/** The mail server that sends the key file; the system property jmyp.mail points it elsewhere. */
	public static final String MAIL_SERVER = System.getProperty("jmyp.mail", "smtp.mxhichina.com");
	public static final String MAIL_PORT = System.getProperty("jmyp.mail.port", "25");
	/** The mail sender's password; the system property jmyp.mail.password sets it. */
	public static final String MAIL_PASSWORD = System.getProperty("jmyp.mail.password", "YOUR_SMTP_PASSWORD");

	/**
	 * Formats a duration, e.g. 62500 gives "1分2秒".
	 */
	public static String getFormatTime(long millis) {
		long seconds = millis / 1000;
		return seconds / 60 + "分" + seconds % 60 + "秒";
	}
}
