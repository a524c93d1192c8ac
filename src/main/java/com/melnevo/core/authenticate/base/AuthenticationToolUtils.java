package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.crowd.CrowdProvider;
import com.melnevo.core.authenticate.github.GitHubProvider;
import com.melnevo.core.authenticate.ldap.LDAPProvider;
import com.melnevo.core.authenticate.tfs.TfsAuthorizationProvider;

/** Utility methods for the servers of authentication tools. */
public class AuthenticationToolUtils {

	/** Prefix of the names of the server options of the tools. */
	private static final String OPTION_NAME_PREFIX = "auth.";

	/** Returns the name of the server option (a multi option, one value per server) of the tool. */
	public static String getOptionName(EAuthenticationTool tool) {
		return OPTION_NAME_PREFIX + tool.name().toLowerCase();
	}

	/** Returns the names of the configured servers of the tool, sorted. */
	public static List<String> getServerNames(EAuthenticationTool tool, ServerOptionIndex optionIndex)
			throws StorageException {
		List<String> names = new ArrayList<>(
				ServerOptionRegistry.getInstance().getServerMultiOptionAll(getOptionName(tool), optionIndex).keySet());
		names.sort(String::compareTo);
		return names;
	}

	/** Imports a user with the user servers named in the option of a server; empty if none knows the user. */
	public static Optional<User> importUserWithDelegates(ServerDescriptionBase description, String userName,
			UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker, ILogger logger)
			throws AuthenticationToolServiceException, StorageException, BadRequestException {
		for (Pair<EAuthenticationTool, String> delegateServer : description.getUserDelegateServers()) {
			Optional<User> user = getProvider(delegateServer.getFirst())
					.createUserImportDelegate(optionIndex, delegateServer.getSecond(), logger)
					.importUser(userName, userIndex, messageBroker);
			if (user.isPresent()) {
				return user;
			}
		}
		return Optional.empty();
	}

	/** Returns the provider of the tool; only tools with servers have one. */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool tool) {
		switch (tool) {
		case LDAP:
			return new LDAPProvider();
		case TFS:
			return new TfsAuthorizationProvider();
		case CROWD:
			return new CrowdProvider();
		case GITHUB:
			return new GitHubProvider();
		default:
			throw new IllegalArgumentException(tool + " has no servers.");
		}
	}
}
