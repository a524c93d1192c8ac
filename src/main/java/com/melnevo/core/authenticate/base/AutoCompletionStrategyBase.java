package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A strategy to generate suggestions based on a prefix that can be entered by
 * the user.
 * 
 */
public abstract class AutoCompletionStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/**
	 * The name of the parameter containing the current input provided by the
	 * user.
	 */
	public static final String INPUT_PARAMETER_NAME = "input";

	/**
	 * The name of the parameter containing the maximum number of entries to
	 * return.
	 */
	public static final String LIMIT_PARAMETER_NAME = "limit";

	/** The default maximum number of entries to return. */
	public static final int DEFAULT_LIMIT = 200;

	public AutoCompletionStrategyBase(NamedServer<ServerDescription> server,
			ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex,
			WorkerIndex workerIndex, IMessageBroker messageBroker)
			throws ServiceException {
		query.requireParameter(INPUT_PARAMETER_NAME);
		String currentInput = query.getStringParameter(INPUT_PARAMETER_NAME);
		// An absent limit falls back to DEFAULT_LIMIT (200). Zero or a negative value is rejected
		// as a bad request before any lookup runs.
		int limit = query.getIntParameter(LIMIT_PARAMETER_NAME, DEFAULT_LIMIT);
		if (limit <= 0) {
			throw new BadRequestException("limit must be greater than zero.");
		}

		List<String> suggestions;
		// Only tool failures are caught, and they turn into an empty result. Other service
		// exceptions from getSuggestions still reach the caller.
		try {
			suggestions = getSuggestions(currentInput, limit);
		} catch (AuthenticationToolServiceException e) {
			getLogger().info("Failed to run autocompletion for " + currentInput
					+ ": " + e.getMessage(), e);
			suggestions = new ArrayList<String>();
		}
		// The sort happens in place, so getSuggestions must return a modifiable list. Natural
		// String order is case-sensitive, so "B" sorts before "a".
		suggestions.sort(String::compareTo);
		return suggestions;
	}

	/**
	 * Subclasses must implement this method to generate matching user or group
	 * names. At most {@code limit} suggestions should be returned.
	 */
	protected abstract List<String> getSuggestions(String currentInput,
			int limit) throws AuthenticationToolServiceException;

}
