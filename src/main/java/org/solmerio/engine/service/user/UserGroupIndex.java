package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** An index of all user groups. */
@AIndex(name = UserGroupIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserGroupIndex extends SerializationBasedValueIndexBase<UserGroup> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "user-groups";

	/** Constructor. */
	public UserGroupIndex(IStore store) {
		super(store);
	}

	/** Get the groups for the given user. */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		// Group ids the index cannot find come back as null and are dropped, so the list may be
		// shorter than the user's group ids.
		return CollectionUtils.filter(getValues(new ArrayList<String>(user.getGroupIds())),
				group -> group != null);
	}

	/**
	 * Method for storing entries. Should be used instead of {@link #setValue(String, UserGroup)}.
	 */
	public void put(UserGroup group) throws StorageException {
		// Groups are keyed by name, so a renamed group is stored under a new key.
		setValue(group.getName(), group);
	}
}
