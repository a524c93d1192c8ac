/*
 * Shared entry point for services built on the dependency analysis. process requires both the
 * "type-dependencies" and "dependencies" project indexes, resolves the history option from the
 * query, opens both indexes with it and passes them to the subclass's processQuery along with the
 * "types" flag. If either index is missing, a serialized null is returned and processQuery is
 * never reached.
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
 * Base class for services that produce an output based on the dependency
 * analysis.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the "
				+ "data should be provided. This can optionally be prefixed by "
				+ "the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = "types", description = "If this is set to true, the types are used "
				+ "instead of the the uniform paths to build the dependencies.") })
public abstract class DependencyServiceBase extends SolmeRioServiceBase {

	/** Name of the parameter for using types instead of uniform paths */
	public static final String TYPES_PARAMETER_NAME = "types";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indexes must exist, because subclasses receive both regardless of the types flag; a
		// missing one yields a null payload rather than an error.
		if (!(projectIndexExists("type-dependencies") && projectIndexExists("dependencies"))) {
			return serializeObjectToHttp(null, query);
		}
		// One history option is used for both indexes and passed on, so subclasses that open
		// further indexes read them at the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		DependencyListIndex pathDependencyIndex = openProjectIndex(DependencyListIndex.class, "dependencies",
				historyAccessOption);
		// Subclasses get the already opened indexes and never check their existence themselves.
		return processQuery(query, pathDependencyIndex, typeDependencyIndex, historyAccessOption,
				query.getBooleanParameter(TYPES_PARAMETER_NAME));
	}

	/** Process the actual request query. */
	protected abstract HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types)
			throws ServiceException, StorageException;

}
