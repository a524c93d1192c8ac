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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the entry for the last change to a resource (or null). The value
 * after the slash is interpreted as a uniform path. If the parameter "t" is
 * supplied, the latest log entry at this time or earlier is returned.
 * Otherwise, the latest available log entry is returned.
 */
@ASolmeRioService(id = "repository-log-last-change", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, the latest log entry at the given time or earlier is returned. Otherwise, the latest available log entry is returned."),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether external uploads (e.g. test coverage uploads) should be ignored for the last change date. Default is false", required = false) })
public class ElementLastChangeService extends SolmeRioServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);

		// endCommit is used below without a null check, both for the history read and for the
		// timestamp cutoff of the fallback.
		CommitDescriptor endCommit = parseCommit(
				query.getStringParameter("t"));

		boolean excludeExternalUploads = query
				.getBooleanParameter("excludeExternalUploads");

		return serializeObjectToHttp(findLastChangeForElement(query.getTarget(),
				endCommit, excludeExternalUploads), query);
	}

	/**
	 * Resolves the last change for the given resource path. The repository
	 * commit is resolved via the element history, and then the repository log
	 * entry of this commit is read. If there is no entry found, null is
	 * returned.
	 *
	 * @param excludeExternalUploads
	 *            Rather than returning the newest {@link RepositoryLogEntry},
	 *            this ignores "external analysis" commits. In this case, the
	 *            result is the newest code commit.
	 */
	RepositoryLogEntry findLastChangeForElement(String uniformPath,
			CommitDescriptor endCommit, boolean excludeExternalUploads)
			throws StorageException, InternalServiceException {
		// The element history is read at endCommit's branch and timestamp, so the entry found is
		// the newest change to the path at or before that point.
		ElementHistoryIndex elementHistoryIndex = openProjectIndex(
				ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
						endCommit.getTimestamp()));
		ElementHistoryEntry lastEntry = elementHistoryIndex
				.getValue(uniformPath);
		if (lastEntry == null) {
			return null;
		}

		// The log lookup is keyed by the commit taken from the history entry, so no time-based
		// access option is given.
		RepositoryLogIndex repoLogIndex = openProjectIndex(
				RepositoryLogIndex.class, null);

		RepositoryLogEntry result = repoLogIndex.getEntry(lastEntry.getCommit());
		// A history entry whose commit has no log entry also yields null, the same as an unknown
		// path.
		if (result == null) {
			return null;
		}

		// The raw-store search runs only when the newest change is an external upload. Otherwise
		// the found entry is returned even when the flag is set.
		if (excludeExternalUploads && result.getRepositoryIdentifier()
				.equals("external analysis")) {
			// The fallback is not restricted to commits touching uniformPath. It takes the newest
			// non-external commit of the whole branch before endCommit.
			return findCodeCommitInRawStore(endCommit, repoLogIndex);
		}

		return result;
	}

	/**
	 * Loads the raw element store and returns the repository log entry of the
	 * newest commit before the end commit that does not come from an external
	 * upload (test coverage etc).
	 */
	private RepositoryLogEntry findCodeCommitInRawStore(
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex)
			throws StorageException {
		IStore rawStore = openStoreInProject("elementhistory",
				ElementHistoryIndex.class);

		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawStore,
						endCommit.getBranchName());

		// Keeps only strictly earlier commits. A commit at exactly endCommit's timestamp is
		// dropped, although the history read above includes it.
		commits = CollectionUtils.filter(commits,
				commit -> commit.getTimestamp() < endCommit.getTimestamp());

		// Newest first, so that findFirst below picks the most recent code commit.
		commits.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR.reversed());

		// findFirst relies on these log entries being in the same newest-first order as the
		// commits.
		List<RepositoryLogEntry> repoLogEntries = repoLogIndex
				.getEntries(commits);

		// Yields null when there are no earlier commits or all of them are external uploads.
		return repoLogEntries.stream()
				.filter(entry -> !"external analysis"
						.equals(entry.getRepositoryIdentifier()))
				.findFirst().orElse(null);
	}

}
