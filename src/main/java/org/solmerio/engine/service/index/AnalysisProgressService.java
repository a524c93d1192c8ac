/*
 * Answers a GET from a user who may read the current project with the analysis progress of that
 * project. It opens the project's progress index and repository log index and hands both to the
 * shared base method, which pairs each revision's progress with its log entry. The result is
 * serialized in the form the query asks for.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Reports the analysis progress of the project, as {@link GlobalAnalysisProgressService} does for all projects. */
@ASolmeRioService(id = "analysis-progress", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for reporting the analysis progress of a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<AnalysisProgressDescriptor>", description = "Returns the progress of the project.")
public class AnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both checks run before any index is opened, so a refused call reads no project data.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		return serializeObjectToHttp(createProgressDescriptors(openProjectIndex(AnalysisProgressIndex.class, null),
				openProjectIndex(RepositoryLogIndex.class, null)), query);
	}
}
