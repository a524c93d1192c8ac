package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Represents a user group that is visible to the user. */
public class UserGroup implements Serializable, ISubject {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds usernames, which are lower case when they come from User. The set instance never
	 * changes; only its content is replaced.
	 */
	private final Set<String> userNames = new HashSet<>();
	private final String name;

	private final EAuthenticationTool authenticationTool;

	/** The group's name on the remote authentication tool or null. */
	@Nullable
	private String remoteGroup;

	/**
	 * The remote authentication server (e.g. an LDAP server) where the group
	 * originates from or null.
	 */
	@Nullable
	private String remoteServer;

	/** Constructor for the JSON reader: the fields that the JSON leaves out keep their defaults. */
	private UserGroup() {
		this(null);
	}

	public UserGroup(String name) {
		// A group created from a name alone has no remote group and no remote server.
		this(name, EAuthenticationTool.MELNEVO, null, null);
	}

	/** Constructor. */
	public UserGroup(String name, EAuthenticationTool authenticationTool, String remoteGroup, String remoteServer) {
		// Must be non-null, because originatesFrom calls equals on it.
		CCSMAssert.isNotNull(authenticationTool);
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/**
	 * Only the username is recorded. The user's own group ids are not updated.
	 */
	public void addUser(User user) {
		this.userNames.add(user.getUsername());
	}

	public void removeUser(User user) {
		this.userNames.remove(user.getUsername());
	}

	public String getName() {
		return this.name;
	}

	public UnmodifiableSet<String> getUserNames() {
		return CollectionUtils.asUnmodifiable(this.userNames);
	}

	public void setUserNames(Set<String> usernames) {
		// Clears before copying. A null argument therefore throws only after the group has already
		// been emptied.
		this.userNames.clear();
		this.userNames.addAll(usernames);
	}

	public EAuthenticationTool getAuthenticationTool() {
		return this.authenticationTool;
	}

	/**
	 * Returns true if this group originates from the given authentication tool
	 * and server.
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// The tool is compared first, so remoteServer is only read on a tool match. A null
		// remoteServer never matches.
		return this.authenticationTool.equals(authenticationTool) && remoteServer != null
				&& remoteServer.equals(serverName);
	}

	/**
	 * Returns the group's name on the remote authentication tool or null.
	 */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	public void setRemoteInfo(String remoteGroup, String remoteServer) {
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/**
	 * Returns the name of the remote authentication server (e.g. an LDAP
	 * server) where the group originates from or null.
	 */
	public String getRemoteServer() {
		return remoteServer;
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public String getSubjectId() {
		return getName();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}
}
