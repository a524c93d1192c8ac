package org.solmerio.engine.service.user;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains resolving utility functions for users.
 */
public class UserResolveUtils {

	/**
	 * Resolves the user names in the given revision information.
	 * 
	 * @param entries
	 *            The entries containing the username.
	 * @param userAliasLookup
	 *            The {@link UserAliasLookup}.
	 * @return A list of resolved repository log entries.
	 */
	public static List<RepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, UserAliasLookup userAliasLookup) {
		// Null entries are dropped. An author that cannot be resolved, or is null, still yields an
		// entry whose user is null. Resolving also sanitizes the authenticator on the shared User
		// objects.
		return CollectionUtils.filterAndMap(entries, Objects::nonNull,
				entry -> new UserResolvedRepositoryLogEntry(entry, userAliasLookup.resolveUserAndSanitize(entry.getAuthor())));
	}
}
