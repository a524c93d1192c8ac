package com.melnevo.index.code_ownership;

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

/**
 * Add or update the code ownership data whenever a commit is made.
 */
@ASolmeRioProcessor(description = "Updates code ownership data whenever a commit is made. " +
        "Distinguishes merge commits from normal commits.")
public class CodeOwnershipSynchronizer extends SolmeRioProcessorBase {

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The index with commit descriptions. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The ElementHistory index */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The element history index.")
	public ElementHistoryIndex historyIndex;

	/** The repository log information index */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	/** The repository log file information index */
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/** Code Ownership information for the latest revision */
	public CodeOwnershipIndex currentOwnershipIndex;

	/** Code Ownership information for the revision before */
	public CodeOwnershipIndex oldOwnershipIndex;

	/** Sets the repository log file information index. */
	@ASolmeRioParameter(name = "repository-log-file", minOccurrences = 1, maxOccurrences = 1, description = "The repository log file entry index.")
	public void setRepositoryLogFileIndexes(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the repository log file entries.") RepositoryLogFileIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {

		repositoryLogFileIndex = newIndex;
	}

	/**
	 * Sets the current and the previous code ownership index.
	 */
	@ASolmeRioParameter(name = "code-ownership", minOccurrences = 1, maxOccurrences = 1, description = "The repository log file entry index.")
	public void setOwnershipIndexes(
			@ASolmeRioAttribute(name = "rw-index", description = "The index containing the repository log file entries.") CodeOwnershipIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of the repository log file entries.") CodeOwnershipIndex oldIndex) {

		currentOwnershipIndex = newIndex;
		oldOwnershipIndex = oldIndex;
	}

	/** Flag if the commited revision is a merge commit. */
	private boolean isMergeCommit = false;

	/** Information for the repository log entry for the revision. */
	private RepositoryLogEntry logEntry = null;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Both lookups must run before the loop, because every handler reads isMergeCommit and
		// logEntry from these fields.
		determineMergeCommit();
		determineLogEntry();

		// Augmenting with history supplies the change type and, for copies and moves, the origin
		// path used below.
		List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(commit);
		List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles = RepositoryLogFileUtils
				.augmentWithHistoryInformation(entries, historyIndex);

		for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {
			switch (entry.getChangeType()) {
			case ADD:
			case EDIT:
				handleAddedOrEditedFile(entry);
				break;
			case ORIGIN_CHANGE:
				handleCopiedOrMovedFile(entry);
				break;
			case DELETE:
				handleDeletedFile(entry);
				break;
			// Change types other than these leave the ownership data untouched.
			default:
				break;
			}
		}
		return null;
	}

	/** Determines the repository log entry. */
	private void determineLogEntry() throws StorageException {
		// Any commit with added, edited, copied or moved files needs a log entry here, because
		// those handlers read the author from it.
		logEntry = repositoryLogIndex.getEntry(commit);
	}

	/** Determines if commit is a merge */
	private void determineMergeCommit() throws StorageException {
		isMergeCommit = commitDescriptorIndex.getCommit(commit).isMergeCommit();
	}

	/**
	 * Merges the result with existing data.
	 */
	private void handleAddedOrEditedFile(RepositoryLogFileHistoryEntry entry) throws StorageException {
		// If the path has no value yet, the author's data is stored as is; otherwise it is
		// combined with the existing value through merge.
		currentOwnershipIndex.setOrMergeValue(entry.getUniformPath(),
				CodeOwnershipData.fromAuthor(logEntry.getAuthor(), isMergeCommit),
				CodeOwnershipData::merge);
	}

	/**
	 * Handles files copied or (re)moved.
	 * <p>
	 * copy &amp; move is literally handled as merge of existing value with new one.
	 */
	private void handleCopiedOrMovedFile(RepositoryLogFileHistoryEntry entry) throws StorageException {
		// The origin is read from the previous revision's index, because this commit may already
		// have removed the origin from the current index, as a move does.
		CodeOwnershipData ownershipDataForOrigin = oldOwnershipIndex.getValue(entry.getOriginPath());

		// An origin without ownership data is treated like a newly added file, so only the current
		// author is recorded.
		if(ownershipDataForOrigin == null) {
			handleAddedOrEditedFile(entry);
			return;
		}

		CodeOwnershipData ownershipDataForCurrentCommit =
				CodeOwnershipData.fromAuthor(logEntry.getAuthor(), isMergeCommit);
		// Origin ownership plus this commit's author; merged again below with whatever the target
		// path already holds.
		CodeOwnershipData ownershipDataForCopyOrMove =
				CodeOwnershipData.merge(ownershipDataForOrigin, ownershipDataForCurrentCommit);

		currentOwnershipIndex.setOrMergeValue(entry.getUniformPath(), ownershipDataForCopyOrMove, CodeOwnershipData::merge);
	}

	/**
	 * Removes file.
	 */
	private void handleDeletedFile(RepositoryLogFileHistoryEntry entry) throws StorageException {
		// Only the current index changes; the previous index still holds the entry for origin
		// lookups.
		currentOwnershipIndex.removeValue(entry.getUniformPath());
	}
}
