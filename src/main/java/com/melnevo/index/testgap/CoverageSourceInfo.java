package com.melnevo.index.testgap;

/**
 * The data corresponding to a single coverage source.
 */
public class CoverageSourceInfo {
	/** Name of the coverage source. */
	private final String name;
	/** The value within the time range closest to the start of the time range. */
	private final long firstTimestamp;
	/** The value within the time range closest to the end of the time range. */
	private final long lastTimestamp;
	/** Whether the source belongs to the project. */
	private final boolean isProject;
	/** The first message of the source. */
	private final String firstMessage;
	/** The last message of the source. */
	private final String lastMessage;

	/**
	 * Values are stored as given. There is no check that firstTimestamp is at most lastTimestamp,
	 * or that names and messages are non-null.
	 */
	public CoverageSourceInfo(String name, long firstTimestamp, long lastTimestamp, boolean isProject, String firstMessage,
			String lastMessage) {
		this.name = name;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.isProject = isProject;
		this.firstMessage = firstMessage;
		this.lastMessage = lastMessage;
	}
}
