/*
 * Wraps the TFS identity management service for group lookups. It can list all group display
 * names, find a group by display name or by identifier, and list a group's members as user ids
 * suited to further TFS queries. Each public method opens its own TfsConnection in
 * try-with-resources and rethrows any RuntimeException as AuthenticationToolServiceException.
 * Groups built by findGroupByName carry the TFS descriptor identifier as their remote id, which
 * findGroupById and getUsersForGroup later search by. The group name list is cached per server URL
 * in static state shared by all callers, and that state is cleared as a whole about once an hour.
 */
package com.melnevo.core.authenticate.tfs;

import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.tfs.TfsConnection;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class for accessing the TFS API
 */
public class TfsAuthorizationUtils {

	/**
	 * Maps a server URL to its set of group display names; the key is the URL alone, and the map
	 * is emptied as a whole whenever the expiry time passes.
	 */
	private static ConcurrentHashMap<String, Set<String>> groupCache = new ConcurrentHashMap<>();
	/**
	 * Epoch milliseconds after which the cache is discarded; starting at 0 makes the first call
	 * clear the cache and set a fresh expiry.
	 */
	private static volatile long groupCacheInvalidation = 0;

	/** Returns the names of all groups on a TFS instance */
	public static Set<String> getAllGroupNames(AccountCredentialsOption server) throws AuthenticationToolServiceException {
		// Example: a call at time T after the expiry sets the next expiry to T + 3,600,000 ms, one
		// hour later, and empties the entries of every server, not just this one.
		if (DateUtils.getNow().getTime() > groupCacheInvalidation) {
			groupCacheInvalidation = DateUtils.getNow().getTime() + 60 * 60 * 1000;
			groupCache.clear();
		}
		try (TfsConnection connection = new TfsConnection(server)) {
			// computeIfAbsent runs the TFS query only on a cache miss; if the query throws, no
			// entry is recorded, so the next call queries again.
			return groupCache.computeIfAbsent(server.url, key -> {

				IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();

				TeamFoundationIdentity rootIdentity = findGroupById(identityService,
						GroupWellKnownSIDConstants.EVERYONE_GROUP_SID);

				// The Everyone group is read with expanded membership; only member descriptors of
				// type Microsoft.TeamFoundation.Identity are kept and read back in one batch.
				IdentityDescriptor[] groupDescriptors = Arrays.stream(rootIdentity.getMembers())
						.filter(c -> "Microsoft.TeamFoundation.Identity".equals(c.getIdentityType()))
						.toArray(IdentityDescriptor[]::new);
				TeamFoundationIdentity[] groupIdentities = getIdentities(identityService, groupDescriptors);

				// The root group itself is included, isContainer drops any identity that is not a
				// group, and duplicate display names collapse in the set.
				return Stream.concat(Stream.of(rootIdentity), Arrays.stream(groupIdentities))
						.filter(TeamFoundationIdentity::isContainer)
						.map(TeamFoundationIdentity::getDisplayName)
						.collect(Collectors.toSet());
			});
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not read groups from TFS server", e);
		}
	}

	/** Try to find a group identification for a group name */
	public static Optional<UserGroup> findGroupByName(AccountCredentialsOption server, String serverName, String groupName)
			throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(server)) {
			TeamFoundationIdentity identity = connection.getIdentityManagementServiceClient()
					.readIdentity(IdentitySearchFactor.DISPLAY_NAME, groupName, MembershipQuery.NONE,
							ReadIdentityOptions.NONE);
			if (identity == null) {
				return Optional.empty();
			}
			// The descriptor identifier becomes the remote group id, which is the value
			// findGroupById later searches by with IdentitySearchFactor.IDENTIFIER.
			return Optional.of(new UserGroup(identity.getDisplayName(), EAuthenticationTool.TFS,
					identity.getDescriptor().getIdentifier(),
					serverName));
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException("Could not retrieve group '" + groupName + "' from TFS server",
					e);
		}
	}

	/** Try to find a group by its ID */
	public static TeamFoundationIdentity findGroupById(AccountCredentialsOption server, UserGroup group)
			throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(server)) {
			// Delegates to the private overload, so the group is read with expanded membership.
			return findGroupById(connection.getIdentityManagementServiceClient(), group.getRemoteGroup());
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException(
					"Could not retrieve group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	/** Returns queryable identities of the members of a group */
	public static Set<String> getUsersForGroup(AccountCredentialsOption server, UserGroup group)
			throws AuthenticationToolServiceException {
		try (TfsConnection connection = new TfsConnection(server)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();

			// Read with MembershipQuery.EXPANDED so that the identity carries member descriptors,
			// which are then read back without membership details.
			TeamFoundationIdentity groupIdentity = findGroupById(identityService, group.getRemoteGroup());

			TeamFoundationIdentity[] memberIdentities = getIdentities(identityService, groupIdentity.getMembers());

			// Nested groups are dropped by the isContainer filter, so only non-group members are
			// returned, each reduced to one queryable id; members that yield the same id merge
			// into one entry.
			return Arrays.stream(memberIdentities)
					.filter(i -> !i.isContainer())
					.map(TfsAuthorizationUtils::getQueryableUserId)
					.collect(Collectors.toSet());
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException(
					"Could not retrieve members of group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	/** Retrieves identities from descriptors without membership details. */
	private static TeamFoundationIdentity[] getIdentities(IIdentityManagementService2 identityService,
			IdentityDescriptor[] descriptors) {
		return identityService.readIdentities(
				descriptors, MembershipQuery.NONE, ReadIdentityOptions.NONE, new String[]{},
				IdentityPropertyScope.NONE);
	}

	/** Retrieves a group from an id */
	private static TeamFoundationIdentity findGroupById(IIdentityManagementService2 identityService, String groupSid) {
		return identityService.readIdentity(IdentitySearchFactor.IDENTIFIER, groupSid,
				MembershipQuery.EXPANDED, ReadIdentityOptions.NONE);
	}

	/**
	 * Extracts a user id which can be sent to queryable methods of the TFS API.
	 * Depending on the type of identity returned by a query, the unique name, DN or
	 * mail address are used. In general, the following order of precedence is
	 * applied: DN, mail, name.
	 */
	private static String getQueryableUserId(TeamFoundationIdentity identity) {
		// The DN is tried only for Windows identities; other identity types go straight to the
		// mail address and then the unique name.
		if ("System.Security.Principal.WindowsIdentity".equals(identity.getDescriptor().getIdentityType())) {
			String userId = getIdentityProperty(identity, "DN");
			if (userId != null) {
				return userId;
			}
		}

		String userId = getIdentityProperty(identity, "Mail");
		if (userId != null) {
			return userId;
		}

		return identity.getUniqueName();
	}

	/** Extracts an identity property from an identity object */
	private static String getIdentityProperty(TeamFoundationIdentity identity, String name) {
		Object property = identity.getProperty(name);
		// A missing property, a non-string value or an empty string all yield null, which makes
		// getQueryableUserId fall back to its next candidate.
		if (!(property instanceof String))
			return null;

		String value = (String) property;
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		return value;
	}

}
