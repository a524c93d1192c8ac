package com.melnevo.index.configuration;

import java.io.Serializable;

/**
 * A group of findings of an external analysis tool: findings whose type id matches the mapping (a regular
 * expression) belong to the group.
 */
public class ExternalAnalysisGroup implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the group. */
	private final String groupName;

	/** The regular expression the type ids of the group's findings match. */
	private final String mapping;

	/** Constructor. */
	public ExternalAnalysisGroup(String groupName, String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the regular expression the type ids of the group's findings match. */
	public String getMapping() {
		return mapping;
	}
}
