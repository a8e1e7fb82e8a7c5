/*
 * Holds the outcome of an operation: a success flag, a time string, an int reply code and MD5
 * bytes. The MD5 value can only be set through the four-argument constructor.
 */
package com.ralvono.jmyp.ftp;

public class Result {
	private boolean succeed;
	private String time;
	private int reply;
	private byte[] md5;
	
	public Result()
	{
		
	}
	/**
	 * Sets only the reply; succeed stays false, and time and md5 stay null.
	 */
	public Result(int reply)
	{
		this.reply=reply;
	}
	public Result(boolean succeed,String time,int reply,byte[] md5)
	{
		this.succeed=succeed;
		this.time=time;
		this.reply=reply;
		this.md5=md5;
	}
	public byte[] getMD5()
	{
		return md5;
	}
	public int getReply() {
		return reply;
	}
	public void setReply(int reply) {
		this.reply = reply;
	}
	public boolean isSucceed() {
		return succeed;
	}
	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
