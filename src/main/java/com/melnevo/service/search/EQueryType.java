package com.melnevo.service.search;

/** The sources the search searches in. */
public enum EQueryType {

	/** The code of the projects. */
	CODE("code"),

	/** The issues of the projects. */
	ISSUES("issues"),

	/** The commits of the projects. */
	COMMITS("commits");

	/** The id of the source in the query parameter. */
	private final String id;

	/** Constructor. */
	EQueryType(String id) {
		this.id = id;
	}

	/** Returns the source of the id, or <code>null</code> for an unknown id. */
	public static EQueryType getForID(String id) {
		for (EQueryType type : values()) {
			if (type.id.equalsIgnoreCase(id)) {
				return type;
			}
		}
		return null;
	}
}
