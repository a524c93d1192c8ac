package com.melnevo.index.dashboard;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Descriptor of a dashboard including its access entries. */
public class DashboardDescriptor extends DashboardDescriptorBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Author of the dashboard. */
	@Nullable
	public String author;

	/** User-provided comment */
	public String comment;

	/** Specifies who can access that dashboard with each of the {@link EDashboardAccessRight}s. */
	@Nullable
	public ArrayList<DashboardAccessEntry> userAccessEntries;

	/** Specifies who can access that dashboard with each of the {@link EDashboardAccessRight}s. */
	@Nullable
	public ArrayList<DashboardAccessEntry> groupAccessEntries;

	/** Specifies who can access that dashboard with each of the {@link EDashboardAccessRight}s. */
	@Nullable
	public ArrayList<DashboardAccessEntry> projectAccessEntries;

	/** Returns if the given user is allowed to access the dashboard. */
	public boolean mayBeAccessedBy(User user, ServicePermissions servicePermissions, EDashboardAccessRight accessRight)
			throws StorageException {
		// The owner always gets access, whatever right is asked for. Otherwise user, group and
		// project entries are checked in that order, stopping at the first grant. A null owner
		// throws here.
		return owner.equals(user.getUsername()) || checkAccessForEntries(userAccessEntries,
				entry -> entry.userOrGroup.equals(user.getUsername()), accessRight)
				|| checkAccessForEntries(groupAccessEntries,
				entry -> user.getGroupIds().contains(entry.userOrGroup), accessRight)
				|| checkAccessForEntries(projectAccessEntries,
				entry -> servicePermissions.mayReadProject(entry.userOrGroup), accessRight);
	}

	/**
	 * A null list grants nothing. An entry grants access only if the predicate accepts it and its
	 * right includes the requested one, so a READ entry never satisfies a READ_WRITE request. A
	 * StorageException from the predicate propagates.
	 */
	private static boolean checkAccessForEntries(
			ArrayList<DashboardAccessEntry> accessEntries,
			CollectionUtils.FunctionWithException<DashboardAccessEntry, Boolean, StorageException> mayAccess,
			EDashboardAccessRight accessRight) throws StorageException {
		if (accessEntries != null) {
			for (DashboardAccessEntry accessEntry : accessEntries) {
				if (mayAccess.apply(accessEntry)) {
					if (accessEntry.accessRight.includes(accessRight)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
