/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.webservices;

/** Client of the identities (users and groups) of a TFS server. */
public interface IIdentityManagementService2 {

	/** Returns the identity found by the factor, or null. */
	TeamFoundationIdentity readIdentity(IdentitySearchFactor factor, String value, MembershipQuery membership,
			ReadIdentityOptions options);

	/** Returns the identities of the descriptors. */
	TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery membership,
			ReadIdentityOptions options, String[] propertyNames, IdentityPropertyScope scope);
}
