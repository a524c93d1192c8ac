/*
 * Records who owns each file, per commit, in a code ownership index. process first looks up
 * whether the commit is a merge and fetches its log entry, then stops early unless the repository
 * is a code repository. It then sorts the commit's file changes by change type: added or edited
 * paths get fresh data for the commit author, deleted paths are gathered for removal, and moved or
 * copied paths inherit ownership from their origin in the previous index. The author is filed as a
 * merger for a merge commit and as a committer otherwise.
 */
package com.melnevo.index.code_ownership;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates code ownership data whenever a commit is made. Distinguishes merge commits from normal commits.
 */
@ASolmeRioProcessor(description = "Updates code ownership data whenever a commit is made. Distinguishes merge commits from normal commits.")
public class CodeOwnershipSynchronizer extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The commit descriptor index. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The element history index. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The element history index.")
	public ElementHistoryIndex historyIndex;

	/** The repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	/** The repository log file index. */
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/** The current code ownership index. */
	public CodeOwnershipIndex currentOwnershipIndex;

	/** The previous code ownership index. */
	public CodeOwnershipIndex oldOwnershipIndex;

	/**
	 * Framework-called setter for the repository log file input; only the index is kept, and the
	 * delta argument is not stored.
	 */
	@ASolmeRioParameter(name = "repository-log-file", minOccurrences = 1, maxOccurrences = 1, description = "The repository log file entry index.")
	public void setRepositoryLogFileIndexes(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the repository log file entries.") RepositoryLogFileIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.repositoryLogFileIndex = newIndex;
	}

	/**
	 * The read-write index receives this commit's results, while the previous index is only read,
	 * to look up owners of origin paths.
	 */
	@ASolmeRioParameter(name = "code-ownership", minOccurrences = 1, maxOccurrences = 1, description = "The repository log file entry index.")
	public void setOwnershipIndexes(
			@ASolmeRioAttribute(name = "rw-index", description = "The index containing the repository log file entries.") CodeOwnershipIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of the repository log file entries.") CodeOwnershipIndex oldIndex) {
		this.currentOwnershipIndex = newIndex;
		this.oldOwnershipIndex = oldIndex;
	}

	/**
	 * Set by process before any helper reads it; fromAuthor uses it to put the author into the
	 * mergers set instead of the committers set.
	 */
	private boolean isMergeCommit = false;
	/**
	 * Filled in by process; its author and repository identifier are read later in the same call.
	 */
	private RepositoryLogEntry logEntry = null;

	@Override
	public Object process() throws SolmeRioException {
		// Both lookups must run first, because the early return below reads logEntry and the
		// helpers read isMergeCommit and logEntry.
		determineMergeCommit();
		determineLogEntry();

		if (!ExternalUploadUtils.isCodeRepository(logEntry.getRepositoryIdentifier())) {
			// We currently only support code ownership for code repositories.
			return null;
		}
		List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(commit);
		// The history information supplies the change type and, for moved or copied files, the
		// origin path that later steps need.
		List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles = RepositoryLogFileUtils
				.augmentWithHistoryInformation(entries, historyIndex);

		List<String> pathsToDelete = new ArrayList<>();
		PairList<String, CodeOwnershipData> updatedValues = new PairList<>();
		List<RepositoryLogFileHistoryEntry> movedOrcopiedEntries = new ArrayList<>();

		// Change types not listed in the switch fall through to default and leave the index
		// untouched for that path.
		for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {
			switch (entry.getChangeType()) {
			case EDIT:
			case ADD:
				updatedValues.add(entry.getUniformPath(), handleAddedOrEditedFile());
				break;
			case DELETE:
				pathsToDelete.add(entry.getUniformPath());
				break;
			case ORIGIN_CHANGE:
				movedOrcopiedEntries.add(entry);
				break;
			default:
				break;
			}
		}

		// Moved or copied files are resolved after the loop, so the previous index is queried once
		// for all origin paths.
		updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrcopiedEntries));
		// Deletions are applied before the updates are stored, and the updates are passed together
		// with CodeOwnershipData::merge.
		currentOwnershipIndex.removeValues(pathsToDelete);
		currentOwnershipIndex.setOrMergeValues(updatedValues, CodeOwnershipData::merge);
		return null;
	}

	private void determineLogEntry() throws StorageException {
		logEntry = repositoryLogIndex.getEntry(commit);
	}

	private void determineMergeCommit() throws StorageException {
		isMergeCommit = commitDescriptorIndex.getCommit(commit).isMergeCommit();
	}

	private CodeOwnershipData handleAddedOrEditedFile() {
		return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), isMergeCommit);
	}

	private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(
			List<RepositoryLogFileHistoryEntry> movedEntries) throws StorageException {
		// Now collect Ownership relative to previous commit for files that were
		// copied or moved
		// in the current commit.
		PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();
		List<String> originPaths = CollectionUtils.map(movedEntries, entry -> entry.getOriginPath());
		// The result is read by position, so entry i belongs to the origin path of movedEntries
		// entry i, which gives the target uniform path.
		List<CodeOwnershipData> ownershipDataForOrigin = oldOwnershipIndex.getValues(originPaths);
		CodeOwnershipData ownershipDataForCurrentCommit = CodeOwnershipData.fromAuthor(logEntry.getAuthor(),
				isMergeCommit);

		for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
			CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
			String uniformPath = movedEntries.get(i).getUniformPath();

			// A null entry means the origin has no stored ownership, so the target is treated like
			// a new file. Otherwise, for example, if the origin was owned by committer X and
			// author Y moves it in a normal commit, the target ends up with committers X and Y.
			if (codeOwnershipData == null) {
				uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile());
			} else {
				uniformPathsAndOwnership.add(uniformPath,
						CodeOwnershipData.merge(codeOwnershipData, ownershipDataForCurrentCommit));
			}
		}

		return uniformPathsAndOwnership;
	}

}
