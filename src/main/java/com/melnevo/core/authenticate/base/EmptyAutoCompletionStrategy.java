package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/** Auto-completion for servers that can not list their users or groups: it suggests nothing. */
public class EmptyAutoCompletionStrategy<ServerDescription extends ServerDescriptionBase>
		extends AutoCompletionStrategyBase<ServerDescription> {

	/** Constructor. */
	public EmptyAutoCompletionStrategy(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getSuggestions(String currentInput, int limit) {
		return new ArrayList<>();
	}
}
