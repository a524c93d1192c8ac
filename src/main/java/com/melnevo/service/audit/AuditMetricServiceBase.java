package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class of services that query audit and metric data from the index for
 * export/analysis. The ProjectDataAccessor is initialized with the default
 * branch timestamp to return the most current state.
 */
public abstract class AuditMetricServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public abstract HttpResult process(HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Create an accessor for the given project
	 */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName, String projectAlias)
			throws StorageException {
		// Opens the named project's storage by name, so the accessor is not limited to the project
		// of the current service call.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectName));
		// Reads the head of the default branch, so the data reflects the latest state whatever the
		// query asks for.
		HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
				.readHead(SolmeRioServiceBase.getDefaultBranchName(projectStorageSystem));

		return new ProjectDataAccessor(projectStorageSystem, defaultBranchHistoryOption, projectName, projectAlias);
	}

	/**
	 * Create an accessor for the given project
	 */
	protected ProjectDataAccessor getProjectDataAccessor(String projectName)
			throws StorageException {
		// No alias is passed here, so the accessor gets null for it.
		return getProjectDataAccessor(projectName, null);
	}
}
