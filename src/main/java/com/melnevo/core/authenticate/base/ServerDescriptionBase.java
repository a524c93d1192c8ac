/*
 * Common base for authentication server option descriptions, adding an optional userServer field
 * that names other servers users are retrieved from. validate() checks that field's syntax, and
 * getUserDelegateServers parses it into tool and server name pairs. The storage-aware validate
 * checks those pairs against the configured servers. The static getServer reads a description from
 * the server option index and wraps it with its name.
 */
package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** An abstract server description */
public abstract class ServerDescriptionBase implements
		IOptionWithStorageAwareValidation {

	/** Serialization version. */
	private static final long serialVersionUID = 1;

	/** Server to delegate user retrieval to. */
	@AOptionFieldDescription(description = "Retrieve users from the following server")
	public String userServer;

	/** Returns the authentication tool this description belongs to. */
	public abstract EAuthenticationTool getAuthenticationTool();

	/** Returns whether this server description is empty. */
	public abstract boolean isEmpty();

	/**
	 * Get the delegate servers (empty list if not set).
	 */
	public PairList<EAuthenticationTool, String> getUserDelegateServers() {
		PairList<EAuthenticationTool, String> delegates = new PairList<EAuthenticationTool, String>();

		// A null or empty field yields an empty list, not null.
		if (StringUtils.isEmpty(userServer)) {
			return delegates;
		}

		String[] authenticatorParts = userServer.split(",");
		for (String authenticatorString : authenticatorParts) {
			// Each entry is trimmed and split at its first colon only, with the tool matched
			// ignoring case. For example, ldap:corp, crowd:main becomes the pairs LDAP with corp
			// and CROWD with main.
			String[] parts = authenticatorString.trim().split(":", 2);
			EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(
					EAuthenticationTool.class, parts[0]);
			delegates.add(tool, parts[1]);
		}

		return delegates;
	}

	@Override
	public String validate() {
		if (StringUtils.isEmpty(userServer)) {
			return null;
		}

		// The pattern must match the whole value: one or more type:name entries separated by
		// commas, with no colon or comma inside a part. So ldap:corp,crowd:main passes, while ldap
		// alone or ldap:a:b is rejected.
		if (!userServer.matches("[^:,]+:[^:,]+(,[^:,]+:[^:,]+)*")) {
			return "User server must be a comma separated list of "
					+ "<servertype>:<servername>";
		}
		return null;
	}

	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils
				.openServerOptionIndex(storageInfo.getGlobalStorageSystem());

		// Returns a message for the first delegate whose name is not among the configured servers
		// of its tool, or null when all exist or none are set.
		for (Pair<EAuthenticationTool, String> server : getUserDelegateServers()) {
			if (!AuthenticationToolUtils.getServerNames(
					server.getFirst(), optionIndex).contains(server.getSecond())) {
				return "User server '" + server.getFirst() + ":"
						+ server.getSecond() + "' does not exist";
			}
		}
		return null;
	}

	/**
	 * Returns the named server for the given authentication tool and server
	 * name from the server option index, or null if its description is empty.
	 */
	public static <ServerDescription extends ServerDescriptionBase> NamedServer<ServerDescription> getServer(
			ServerOptionIndex optionIndex,
			EAuthenticationTool authenticationTool,
			Class<ServerDescription> descriptionClass, String serverName)
			throws StorageException {

		ServerDescription serverDescription = ServerOptionRegistry.getInstance()
				.getServerMultiOption(
						AuthenticationToolUtils.getOptionName(authenticationTool),
						serverName, descriptionClass, optionIndex);

		// An empty description yields null instead of a wrapper, so callers need only a null
		// check.
		if (serverDescription.isEmpty()) {
			return null;
		}
		return new NamedServer<>(serverName, serverDescription);
	}

}
