/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.webservices;

import java.util.Map;

/** A user or group of a TFS server. */
public class TeamFoundationIdentity {

	/** The descriptor. */
	private final IdentityDescriptor descriptor;

	/** The display name. */
	private final String displayName;

	/** Whether this is a group. */
	private final boolean container;

	/** The descriptors of the members (read only with membership). */
	private final IdentityDescriptor[] members;

	/** The unique name (domain and account). */
	private final String uniqueName;

	/** The properties, e.g. Mail, by name. */
	private final Map<String, Object> properties;

	/** Constructor. */
	public TeamFoundationIdentity(IdentityDescriptor descriptor, String displayName, boolean container,
			IdentityDescriptor[] members, String uniqueName, Map<String, Object> properties) {
		this.descriptor = descriptor;
		this.displayName = displayName;
		this.container = container;
		this.members = members;
		this.uniqueName = uniqueName;
		this.properties = properties;
	}

	/** Returns the descriptors of the members. */
	public IdentityDescriptor[] getMembers() {
		return members;
	}

	/** Returns whether this is a group. */
	public boolean isContainer() {
		return container;
	}

	/** Returns the display name. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the descriptor. */
	public IdentityDescriptor getDescriptor() {
		return descriptor;
	}

	/** Returns a property; null if it is not set. */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/** Returns the unique name. */
	public String getUniqueName() {
		return uniqueName;
	}
}
