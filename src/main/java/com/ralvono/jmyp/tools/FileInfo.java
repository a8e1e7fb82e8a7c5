package com.ralvono.jmyp.tools;

/**
 * One local file or folder as the file lists show it.
 */
public class FileInfo {
	public String Name;
	public String Path;
	public boolean IsDirectory = false;
	public Long Size = 0L;
	public String lastmodify = "";
}
