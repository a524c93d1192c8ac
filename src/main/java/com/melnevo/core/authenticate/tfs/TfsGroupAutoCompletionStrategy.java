/*
 * Suggests TFS group names for partly typed input. It uses the account credentials supplied by the
 * provider and the cached group list from TfsAuthorizationUtils.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Auto-completes group names
 */
public class TfsGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<TfsAuthorizationServerDescription> {

	private AccountCredentialsOption credentials;

	/** Constructor */
	public TfsGroupAutoCompletionStrategy(NamedServer<TfsAuthorizationServerDescription> server,
										  AccountCredentialsOption credentials,
										  ILogger logger) {
		super(server, logger);
		this.credentials = credentials;
	}

	@Override
	protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
		// Example: "dev  team" splits into ["dev", "team"] and matches "Dev Team Leads"
		// case-insensitively; an empty input yields [""], which every name contains, so all groups
		// qualify.
		List<String> parts = Arrays.asList(currentInput.split("\\s+"));

		// Names are sorted before the limit is applied, so the result is the first matching names
		// in case-sensitive natural String order.
		return TfsAuthorizationUtils.getAllGroupNames(credentials).stream().sorted()
				.filter(name -> parts.stream().allMatch(part -> name.toLowerCase().contains(part.toLowerCase())))
				.limit(limit)
				.collect(Collectors.toList());
	}
}
