/*
 * Shared entry point for dependency services. process returns a serialized null when either the
 * type-dependencies or the dependencies project index is missing. Otherwise it opens both indexes
 * with one history access option derived from the query, then passes them, that option and the
 * query's types flag to the subclass's processQuery.
 */
package org.solmerio.engine.service.architecture;

import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for services that require a {@link TypeDependencyIndex} and a
 * {@link DependencyListIndex}.
 */
@ASolmeRioServiceParameterDocs({
	// Per this description, the value is a millisecond timestamp, optionally preceded by a branch
	// name and a colon; the query carrying it is what determineHistoryOption reads below.
	@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
	@ASolmeRioServiceParameterDoc(name = DependencyServiceBase.TYPES_PARAMETER_NAME, description = "If this is set to true, the types are used instead of the the uniform paths to build the dependencies.") })
public abstract class DependencyServiceBase extends SolmeRioServiceBase {

	/** The name of the parameter for selecting types. */
	public static final String TYPES_PARAMETER_NAME = "types";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// A missing index is not treated as an error: the caller gets a serialized null instead of
		// an exception.
		if (!projectIndexExists("type-dependencies")) {
			return serializeObjectToHttp(null, query);
		}

		// Both indexes are checked before either is opened, so processQuery always receives both.
		if (!projectIndexExists("dependencies")) {
			return serializeObjectToHttp(null, query);
		}

		// One option is computed once and used for both indexes, so type and path dependencies are
		// read at the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TypeDependencyIndex typeDependencyIndex = openIndexInProject("type-dependencies", TypeDependencyIndex.class,
				historyAccessOption);
		DependencyListIndex pathDependencyIndex = openIndexInProject("dependencies", DependencyListIndex.class,
				historyAccessOption);
		// The option is passed on too, letting subclasses read any further data at the same point;
		// the boolean selects types over uniform paths.
		return processQuery(query, pathDependencyIndex, typeDependencyIndex, historyAccessOption,
				query.getBooleanParameter(TYPES_PARAMETER_NAME));
	}

	/** Allows subclasses to process the query. */
	protected abstract HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types) throws ServiceException, StorageException;
}
