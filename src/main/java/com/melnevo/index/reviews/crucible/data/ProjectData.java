package com.melnevo.index.reviews.crucible.data;

/** A project of Crucible. */
public class ProjectData {

	/** The key of the project, e.g. CR. */
	private String key;

	/** The name of the project. */
	private String name;

	/** Returns the key. */
	public String getKey() {
		return key;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
