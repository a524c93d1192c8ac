/*
 * Looks up the commits linked to the issue named after the slash in the project's commit-to-issue
 * mapping index, and serializes them as the response.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service that returns the commits associated with a given issue.
 */
@ASolmeRioService(id = "repository-commit-by-issue", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the commits associated with a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of commits associated with the issue specified after the slash.")
public class RepositoryCommitsByIssueService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		RepositoryCommitIssueMappingIndex index = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);

		// emptyIfNull turns a missing mapping for an unknown issue into an empty list, so the
		// client gets an empty collection instead of a null value.
		return serializeObjectToHttp(
				CollectionUtils.emptyIfNull(index.getCommitsForIssue(query.getTarget())),
				query);
	}

}
