/*
 * Returns a map from each visible project ID to its analysis progress descriptors. These are built
 * by the base class from the project's progress index and repository log index. Only GET is
 * accepted. A project whose storage fails is logged and left out, so one broken project does not
 * fail the whole response.
 */
package org.solmerio.engine.service.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;

/**
 * A service that lists the analysis progress for all projects in the system.
 * Useful for a general overview over the system.
 */
@ASolmeRioService(id = "analysis-progress", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for reporting the global analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RevisionAnalysisProgress>>", description = "Returns the progress for all projects.")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// Callers who may view system status go straight through; any other caller continues only
		// if the administrative-services check passes.
		if (!getPermissions().mayViewSystemStatus()) {
			getPermissions().checkAccessAdministrativeServices();
		}

		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();
		for (String project : getVisibleProjectIds()) {
			// The "##maintenance##" project is skipped and never appears in the map.
			if (project.equals("##maintenance##")) {
				continue;
			}
			try {
				SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
						getServiceInfo().getRootStorageSystemProvider()
								.openStorageSystem(project));
				AnalysisProgressIndex progressIndex = projectStorageSystem
						.openProjectIndex(AnalysisProgressIndex.class, null);
				RepositoryLogIndex logIndex = projectStorageSystem
						.openProjectIndex(RepositoryLogIndex.class, null);
				result.put(project,
						createProgressDescriptors(progressIndex, logIndex));
			} catch (StorageException e) {
				getLogger().error("Error obtaining information for project "
						+ project + ": " + e.getMessage(), e);
			}
		}

		return serializeObjectToHttp(result, query);
	}

}
