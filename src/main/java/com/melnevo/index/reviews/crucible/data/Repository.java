package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;

/** A repository known to Crucible. */
public class Repository implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** The name of the repository in Crucible. */
	private String name;

	/** The location (URL) of the repository. */
	private String location;

	/** The URL of the repository, where the location is not given. */
	private String url;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the URL of the repository's location. */
	public String getLocationUrl() {
		if (location != null) {
			return location;
		}
		return url;
	}
}
