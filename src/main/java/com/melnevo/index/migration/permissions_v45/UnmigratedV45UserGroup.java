package com.melnevo.index.migration.permissions_v45;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * This is an outdated, deprecated version to be returned from the index based on V45 to
 * be used by the migration script!
 * <p>
 * A group of users. This is also used to map Users to ERoles and the set of projects they
 * may access
 */
public class UnmigratedV45UserGroup implements Serializable {

	/** Serialization ID. */
	private static final long serialVersionUID = 1;

	/** The names of the users in this group. */
	private final Set<String> userNames = new HashSet<>();

	/** The projects this group has access to. */
	private final Set<String> projects = new HashSet<>();

	/** The role associated with this group. */
	private final UnmigratedV45ERole role;

	/** The name of this group. */
	private final String name;

	/** How the Users in this group authenticate at Melnevo */
	private final EAuthenticationTool authenticationTool;

	/** The name of the remote group if applicable */
	@Nullable
	private String remoteGroup;

	/** The source of the remote if applicable */
	@Nullable
	private String remoteServer;

	/**
	 * Create a group with the given name that has the given role. Uses default
	 * authentication tool.
	 */
	public UnmigratedV45UserGroup(UnmigratedV45ERole role, String name) {
		this(role, name, EAuthenticationTool.MELNEVO, null, null);
	}

	/**
	 * Create a group with the given name that has the given role and belongs to an ldap
	 * or o365 group.
	 */
	public UnmigratedV45UserGroup(UnmigratedV45ERole role, String name, EAuthenticationTool authenticationTool,
			String remoteGroup, String remoteServer) {
		CCSMAssert.isNotNull(role);
		CCSMAssert.isNotNull(authenticationTool);
		this.role = role;
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the projects this group has access to. */
	public UnmodifiableSet<String> getProjects() {
		return CollectionUtils.asUnmodifiable(projects);
	}

	/** Sets the projects this group has access to. */
	public void setProjects(Collection<String> projectNames) {
		projects.clear();
		projects.addAll(projectNames);
	}

	/** Returns the role. */
	public UnmigratedV45ERole getRole() {
		return role;
	}

	/** Adds a user to this group. */
	public void addUser(User user) {
		// Only the username is kept, and adding the same name twice has no effect.
		userNames.add(user.getUsername());
	}

	/** Removes a user from this group. */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** Returns the name of this group. */
	public String getName() {
		return name;
	}

	/** Returns the usernames contained in this group. */
	public UnmodifiableSet<String> getUserNames() {
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/** Sets the users to be contained in this group. */
	public void setUserNames(Set<String> usernames) {
		userNames.clear();
		userNames.addAll(usernames);
	}

	/** Returns the {@code AuthenticationTool} */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/**
	 * Whether the user group originates from the given authentication tool on the
	 * corresponding server
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// A null remote server matches only a null server name.
		return this.authenticationTool.equals(authenticationTool) && Objects.equals(remoteServer, serverName);
	}

	/** Returns the name of the user group on the remote system */
	public String getRemoteGroup() {
		return remoteGroup;
	}

	/** Changes the remote group and server */
	public void setRemoteInfo(String remoteGroup, String remoteServer) {
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the name of the remote system where the group originates */
	public String getRemoteServer() {
		return remoteServer;
	}

	/** Returns the permission this user has */
	public UnmigratedV45EPermission[] getPermissions() {
		// Permissions always come from the role. The group stores none of its own.
		return role.getPermissions();
	}

	@Override
	public String toString() {
		return name + " (" + role + ")";
	}

}
