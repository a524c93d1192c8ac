/*
 * Lists repository log entries for the source-side ancestor commits of a merge request.
 * processCommitDelta resolves merge parent information from the project's commit descriptor index.
 * It copies the source ancestors and sorts them by timestamp, then has RepositoryChurnService load
 * their log entries using the caller's permissions and user. If no parent information can be
 * resolved, an empty RepositoryChurn is serialized instead of an error.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.index.merge_request.MergeBaseResolver.MergeParentInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.RepositoryChurnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * <p>
 * Service which returns the repository log entries of the source-only ancestors
 * of a merge request, sorted by timestamp.
 * </p>
 */
@ASolmeRioService(id = MergeRequestRepositoryChurnService.SERVICE_NAME, type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the repository log entries .")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a FindingDelta object containing the added/deleted findings.")
public class MergeRequestRepositoryChurnService extends DirectedCommitDeltaServiceBase {

	/** The name of this service. */
	static final String SERVICE_NAME = "merge-request-repository-churn";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {
		// The index is opened through the service info's project storage system, and the resolver
		// walks it to relate the two commits.
		CommitDescriptorIndex commitIndex = getServiceInfo().getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);

		Optional<MergeParentInfo> resolvedMergeParentInfo =
				MergeBaseResolver.computeMergeParentInfo(sourceCommit, targetCommit, commitIndex);

		// When the resolver yields nothing, the caller still gets a well-formed result, here a
		// churn with both lists empty.
		if (!resolvedMergeParentInfo.isPresent()) {
			return serializeObjectToHttp(new RepositoryChurnService.RepositoryChurn(Collections.emptyList(), Collections.emptyList()), query);
		}

		// The ancestors are copied into a fresh list because sorting mutates it, which leaves the
		// list inside MergeParentInfo untouched.
		List<CommitDescriptor> relevantCommits = new ArrayList<>(resolvedMergeParentInfo.get().ancestorsOfSource);
		// The entries are ordered by the comparator's timestamp order, so the log entries are
		// looked up and returned in that sequence.
		Collections.sort(relevantCommits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		// The caller's permissions and user are passed along so that the log entries are gathered
		// for the current caller.
		return serializeObjectToHttp(RepositoryChurnService
				.getRepositoryLogEntriesForCommits(query, relevantCommits, getPermissions(), getUser(),
						getProjectStorageSystem(), getGlobalStorageSystem()), query);
	}

}
