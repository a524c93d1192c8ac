package org.solmerio.engine.index.issue;

import java.io.Serializable;

/** An issue metric: a query selecting the issues it counts. */
public class IssueMetricDescriptor implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The issue query. */
	private final String query;

	/** Constructor. */
	public IssueMetricDescriptor(String query) {
		this.query = query;
	}

	/** Returns the issue query. */
	public String getQuery() {
		return query;
	}
}
