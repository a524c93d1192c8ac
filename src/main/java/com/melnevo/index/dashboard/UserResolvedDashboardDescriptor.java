/*
 * Builds a per-user view of a dashboard descriptor. It copies the fields of a given descriptor,
 * computes once whether the given user may read and may write it, and resolves the author, owner
 * and each user access entry through the alias lookup. resolveUsers applies this to a whole list,
 * using the same user for every descriptor.
 */
package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Dashboard descriptor that additionally stores the read and write access of a given user. This variant also resolves
 * the author and owner of the dashboard and the users in the user access entries.
 */
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {
	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	private final User resolvedAuthor;

	private final User resolvedOwner;

	private final boolean canRead;

	private final boolean canWrite;

	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboardDescriptor, ServicePermissions permissions,
			User user, UserAliasLookup userAliasLookup) throws StorageException {
		author = dashboardDescriptor.author;
		comment = dashboardDescriptor.comment;
		// The source's list is shared at first; resolveUserAccessEntries later swaps in a new
		// list, so the source's own user entries stay plain.
		userAccessEntries = dashboardDescriptor.userAccessEntries;
		groupAccessEntries = dashboardDescriptor.groupAccessEntries;
		projectAccessEntries = dashboardDescriptor.projectAccessEntries;
		name = dashboardDescriptor.name;
		descriptorJSON = dashboardDescriptor.descriptorJSON;
		owner = dashboardDescriptor.owner;

		// The owner gets both flags; otherwise READ holds for READ or READ_WRITE entries, but
		// READ_WRITE only for READ_WRITE entries.
		canRead = dashboardDescriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ);
		canWrite = dashboardDescriptor.mayBeAccessedBy(user, permissions, EDashboardAccessRight.READ_WRITE);

		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(this.author);
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(this.owner);

		// Without user entries the field stays null rather than becoming an empty list.
		if (userAccessEntries != null) {
			resolveUserAccessEntries(userAliasLookup);
		}
	}

	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {

		ArrayList<DashboardAccessEntry> newList = new ArrayList<>();

		for (DashboardAccessEntry entry : userAccessEntries) {
			newList.add(new UserResolvedDashboadAccessEntry(entry, userAliasLookup));
		}

		// The field is reassigned instead of the shared list being edited in place.
		userAccessEntries = newList;
	}

	public static List<DashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> dashboards,
			ServicePermissions permissions, User user, UserAliasLookup userAliasLookup) throws StorageException {
		return CollectionUtils.mapWithException(dashboards,
				descriptor -> new UserResolvedDashboardDescriptor(descriptor, permissions, user, userAliasLookup));
	}
}
