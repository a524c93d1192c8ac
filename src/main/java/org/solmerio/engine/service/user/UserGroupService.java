package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service which allows adding and removing groups.
 */
@ASolmeRioService(id = "user-groups/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows changing user groups.")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/** Group index which is used in this service */
	private UserGroupIndex groupIndex;

	/** Constructor. */
	public UserGroupService() {
		super(UserGroup.class);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Fetches the group index before processing a request. This is done so that
	 * methods below can use it.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This must run before super.process, which dispatches to the element methods below that
		// read groupIndex.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		return super.process(query);
	}

	/** Returns an instance of the User Index. */
	private UserIndex getUserIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup getElement(String groupName, HttpQuery query) throws StorageException {
		return groupIndex.getValue(groupName);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() {
		// all users may list groups
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// Only groups visible under the current user's permissions are listed.
		return CollectionUtils.toArray(
				CollectionUtils.map(getPermissions().getVisibleGroups(groupIndex), group -> group.getName()),
				String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup[] listElements() throws StorageException {
		return CollectionUtils.toArray(getPermissions().getVisibleGroups(groupIndex),
				UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(UserGroup deletedGroup, HttpQuery query) throws StorageException,
			InternalServiceException {
		// The name comparison is exact and case-sensitive.
		if ("Administrators".equals(deletedGroup.getName())) {
			throw new InternalServiceException("The group Administrators can't be deleted.");
		}
		// The group is first removed from each member user, and only then is the group entry
		// deleted.
		UserGroupUtils.removeAllUsers(deletedGroup, getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.removeValue(deletedGroup.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(UserGroup existingGroup, UserGroup newGroup, HttpQuery query)
			throws StorageException, InternalServiceException {

		// prevent users from removing themselves from the Administrators group
		String currentUserName = getUser().getUsername();
		// This only blocks the current user removing themselves while the group keeps the name
		// Administrators. Other members may still be removed.
		if ("Administrators".equals(newGroup.getName())
				&& existingGroup.getUserNames().contains(currentUserName)
				&& !newGroup.getUserNames().contains(currentUserName)) {
			throw new InternalServiceException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		// Member users are updated before the group is stored, so a failing user write leaves the
		// stored group unchanged.
		UserGroupUtils.updateGroupMembership(existingGroup, newGroup, getUserIndex(),
				getServiceInfo().getMessageBroker());
		groupIndex.put(newGroup);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(UserGroup newElement, HttpQuery query) throws StorageException {
		// Every listed username must exist in the user index, because addToGroup uses the
		// looked-up user without a null check.
		UserGroupUtils.addToGroup(newElement, newElement.getUserNames(), getUserIndex(),
				getServiceInfo().getMessageBroker());
		groupIndex.put(newElement);
	}

	/** Group permission is required for viewing */
	@Override
	protected void checkGetPermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
	}

	/** Group permission is required for deleting. */
	@Override
	protected void checkDeletePermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(),
				EBasicPermission.DELETE);
	}

	/** Group permission is required for editing. */
	@Override
	protected void checkEditPermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.EDIT);
	}

	/**
	 * Permission for group creation is required for creating.
	 */
	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_GROUPS);
	}

	/**
	 * Current user is assigned as owner for all created groups.
	 */
	@Override
	protected void createPermissions(UserGroup group) throws StorageException, UnauthorizedException {
		// The owner permission is keyed by the group name, so it follows the name and not the
		// group object.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.GROUPS,
				group.getName());
	}

}
