package com.melnevo.service.metrics.table;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;

/** Base class of the rows of tables of the paths below a path, with one value per column. */
public abstract class TableEntryBase<T> {

	/** The path relative to the path of the table. */
	public final String relativePath;

	/** The values of the columns. */
	public final List<T> metrics;

	/** Whether the path is a file or a directory. */
	public final EResourceType resourceType;

	/** Constructor. */
	protected TableEntryBase(String relativePath, List<T> metrics, EResourceType resourceType) {
		this.relativePath = relativePath;
		this.metrics = metrics;
		this.resourceType = resourceType;
	}
}
