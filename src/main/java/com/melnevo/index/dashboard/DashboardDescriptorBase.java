package com.melnevo.index.dashboard;

import java.io.Serializable;

/** Base class for dashboard descriptors. */
public abstract class DashboardDescriptorBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Qualified name separator */
	public static final String QUALIFIED_NAME_SEPARATOR = "/";

	/** Name of the dashboard. */
	public String name;

	/** Owner of the dashboard. */
	public String owner;

	/** Descriptor JSON that serialized all information about the dashboard. */
	public String descriptorJSON;

	/** Returns the qualified name containing owner and name. */
	public String getQualifiedName() {
		// Neither part is escaped. For example, owner "u1" and name "overview" give "u1/overview",
		// and a name containing "/" yields a second separator.
		return owner + QUALIFIED_NAME_SEPARATOR + name;
	}
}
