package com.melnevo.index.dashboard;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Entry for the dashboard descriptor that specifies the access rights of a user or group for a dashboard. This variant
 * also resolves the userOrGroup name to the user.
 */
public class UserResolvedDashboadAccessEntry extends DashboardAccessEntry {

	private final User resolvedUser;

	private static final long serialVersionUID = 1;

	/**
	 * Copies the right and name from the given entry, which stays unchanged. The name is resolved
	 * through the alias lookup once, at construction.
	 */
	public UserResolvedDashboadAccessEntry(DashboardAccessEntry entry, UserAliasLookup userAliasLookup) {
		accessRight = entry.accessRight;
		userOrGroup = entry.userOrGroup;
		resolvedUser = userAliasLookup.resolveUserAndSanitize(userOrGroup);
	}
}
