package com.melnevo.service.metrics.table;

import org.solmerio.engine.index.resource.utils.EResourceType;

/** A row of a table of the metrics or test gaps below a path: a path, its part below the table path, its type. */
public class SinglePathDescriptor {

	/** The uniform path. */
	private final String uniformPath;

	/** The path relative to the path of the table. */
	private final String relativePath;

	/** Whether the path is a file or a directory. */
	private final EResourceType resourceType;

	/** Constructor. */
	public SinglePathDescriptor(String uniformPath, String relativePath, EResourceType resourceType) {
		this.uniformPath = uniformPath;
		this.relativePath = relativePath;
		this.resourceType = resourceType;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the path relative to the path of the table. */
	public String getRelativePath() {
		return relativePath;
	}

	/** Returns whether the path is a file or a directory. */
	public EResourceType getResourceType() {
		return resourceType;
	}
}
