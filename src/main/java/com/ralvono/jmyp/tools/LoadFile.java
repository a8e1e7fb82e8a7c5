/*
 * Holds one transfer entry. Id, type, paths, title and cloud root are fixed at construction, while
 * state, progress and size change as the transfer runs.
 */
package com.ralvono.jmyp.tools;

/**
 * One row of the transfer list (table loadfile). Progress and size are only known once the
 * transfer reports them, so a fresh row starts at 0 of 100.
 */
public class LoadFile {
	private int id;
	private String type;
	private String localpath;
	private String name;
	private String cloudpath;
	private String title;
	private String state;
	private String cloudroot;
	/**
	 * Read together as progress out of fileSize, e.g. 0 of 100 before the first report; the
	 * default of 100 keeps the divisor nonzero until a size arrives.
	 */
	private long progress = 0;
	private long fileSize = 100;

	public LoadFile(int id, String type, String localpath, String name,
			String cloudpath, String title, String state, String cloudroot) {
		this.id = id;
		this.type = type;
		this.localpath = localpath;
		this.name = name;
		this.cloudpath = cloudpath;
		this.title = title;
		this.state = state;
		this.cloudroot = cloudroot;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getLocalpath() {
		return localpath;
	}

	public String getName() {
		return name;
	}

	public String getCloudpath() {
		return cloudpath;
	}

	public String getTitle() {
		return title;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCloudroot() {
		return cloudroot;
	}

	public long getProgress() {
		return progress;
	}

	/**
	 * Stored as reported, not clamped to fileSize.
	 */
	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
