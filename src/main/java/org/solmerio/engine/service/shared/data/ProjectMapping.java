package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/**
 * Maps a local file of an IDE workspace to an element of a project: the
 * element's uniform path, the project, and the path prefixes that are
 * replaced (local prefix {@code from} becomes {@code to}).
 */
public class ProjectMapping implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element in the project. */
	private final String uniformPath;

	/** The project. */
	private final String project;

	/** The local path prefix. */
	private final String from;

	/** The path prefix in the project. */
	private final String to;

	/** Constructor. */
	public ProjectMapping(String uniformPath, String project, String from, String to) {
		this.uniformPath = uniformPath;
		this.project = project;
		this.from = from;
		this.to = to;
	}
}
