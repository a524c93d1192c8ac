/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
