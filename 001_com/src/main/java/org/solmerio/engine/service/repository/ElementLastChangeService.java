package org.solmerio.engine.service.repository;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service which returns the last log entry that touched the given element.
 */
@ASolmeRioService(id = "repository-log-last-change", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, the latest log entry at the given time or earlier is returned. Otherwise, the latest available log entry is returned."),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether external uploads (e.g. test coverage uploads) should be ignored for the last change date. Default is false", required = false) })
public class ElementLastChangeService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {

		query.checkMethod(EHttpMethod.GET);
		CommitDescriptor endCommit = parseCommit(query
				.getStringParameter("t"));
		boolean excludeExternalUploads = query
				.getBooleanParameter("excludeExternalUploads");

		return serializeObjectToHttp(findLastChangeForElement(
				query.getTarget(), endCommit, excludeExternalUploads), query);
	}

	/**
	 * Retrieves the repository log entry for the last change to the element
	 * with the given uniform path.
	 *
	 * @param excludeExternalUploads
	 *            whether external upload commits (e.g. test coverage uploads)
	 *            should be ignored for determining the last change.
	 */
	/* package */RepositoryLogEntry findLastChangeForElement(
			String uniformPath, CommitDescriptor endCommit,
			boolean excludeExternalUploads) throws StorageException {

		ElementHistoryIndex elementHistoryIndex = openProjectIndex(
				ElementHistoryIndex.class, HistoryAccessOption.readTimestamp(
						endCommit.getBranchName(), endCommit.getTimestamp()));
		ElementHistoryEntry lastEntry = elementHistoryIndex.getValue(uniformPath);
		if (lastEntry == null) {
			return null;
		}

		RepositoryLogIndex repoLogIndex = openProjectIndex(
				RepositoryLogIndex.class, null);
		RepositoryLogEntry result = repoLogIndex.getEntry(lastEntry.getCommit());
		if (result == null) {
			return null;
		}

		if (excludeExternalUploads
				&& result.getRepositoryIdentifier().equals(
						"external analysis")) {
			return findCodeCommitInRawStore(endCommit, repoLogIndex);
		}

		return result;
	}

	/**
	 * Finds the most recent commit before the end commit in the raw element
	 * history store that is not an external upload.
	 */
	private RepositoryLogEntry findCodeCommitInRawStore(
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex)
			throws StorageException {
		IStore rawStore = openStoreInProject(
				"elementhistory",
				ElementHistoryIndex.class);

		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawStore,
						endCommit.getBranchName());
		commits = CollectionUtils.filter(commits,
				commit -> commit.getTimestamp() < endCommit.getTimestamp());
		commits.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR.reversed());
		List<RepositoryLogEntry> repoLogEntries = repoLogIndex
				.getEntries(commits);
		return repoLogEntries
				.stream()
				.filter(entry -> !"external analysis".equals(
						entry.getRepositoryIdentifier()))
				.findFirst().orElse(null);
	}

}
