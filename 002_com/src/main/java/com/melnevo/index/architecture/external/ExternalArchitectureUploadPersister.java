/*
 * Persists one architecture upload commit into the content and element history indexes. It reads
 * the current commit's record from the raw upload store and, if there is a parent commit, the set
 * of architecture paths uploaded before it. Each uploaded path is then marked as ADD or EDIT,
 * unless it would overwrite content that did not come from an earlier upload, in which case it is
 * skipped. Paths that are ignored have their upload state cleared, deletions are added to the same
 * history list, and only then are both indexes written. The processor works against the inherited
 * currentCommit, whose branch and timestamp pick the commit being handled.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.UploadedArchitectureTokenElementDetail;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor for persisting the content of all uploaded architecture files, i.e.
 * uniform path + content, into the content index and the history of the given
 * artifact, i.e. whether added, changed or deleted.
*/
@ASolmeRioProcessor(description = "Reads uploaded architectures and persists them into the content index.")
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	/** Delta for changes retrieved from the repository */
	@ASolmeRioFieldParameter(parameter = "external-architecture-upload-changes", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta changeIndexDelta;

	/**
	 * The content index.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/**
	 * Reference to the raw store of the architecture upload index.
	 */
	@ASolmeRioFieldParameter(parameter = ExternalArchitectureUploadIndex.INDEX_NAME, attribute = "raw-store", description = "The index used for reading the uploads from.")
	public IStore externalArchitectureUploadRawStore;

	/**
	 * Reference to the architecture upload state index.
	 */
	@ASolmeRioFieldParameter(parameter = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, attribute = "rw-index", description = "The index storing the architecture analysis state.")
	public ArchitectureUploadAnalysisStateIndex uploadStateIndex;

	/** {@inheritDoc} */
	@Override
	public void processCommit(ArchitectureUploadInfo uploadInfo) throws SolmeRioException {
		// The commit record for the current branch and timestamp is read from the raw store; its
		// parent name shows whether an earlier upload state exists.
		BranchCommitInfo commitInfo = StorageUtils
				.deserialize(externalArchitectureUploadRawStore.get(BranchedStoreUtils.commitKey(
						BranchedStoreUtils.createCommitName(currentCommit.getBranchName(), currentCommit.getTimestamp()))));
		// This set stays empty for the first commit on a branch, so every uploaded path there
		// counts as new.
		Set<String> existingArchitectures = new HashSet<>();
		if (commitInfo.getParentCommitName() != null) {
			// The index is read as of the parent commit, so the path list holds only uploads made
			// before this one.
			ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
					new BranchCommitReadingStore(externalArchitectureUploadRawStore, commitInfo.getParentCommitName()));

			existingArchitectures = new HashSet<>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
		}

		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();

		List<String> changedPaths = uploadInfo.getUniformPaths();
		List<String> architectures = uploadInfo.getArchitectures();
		List<String> ignoredArchitectures = new ArrayList<>();
		// changedPaths and architectures are parallel lists: position i gives a path and its XML
		// text.
		for (int i = 0; i < changedPaths.size(); i++) {
			String uniformPath = changedPaths.get(i);
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
			// An existing entry may come from the repository or from an earlier upload; the two
			// branches below tell them apart.
			TokenElementInfo existingElement = contentIndex.getValue(uniformPath);
			// A path from an earlier upload is an EDIT. If its stored text equals the new text
			// (the same XML uploaded again), it is listed as ignored but is still written with a
			// new history entry.
			if (existingArchitectures.contains(uniformPath)) {
				changeType = ERepositoryChangeType.EDIT;
				if (existingElement != null && existingElement.getText() != null && existingElement.getText().equals(architectures.get(i))) {
					ignoredArchitectures.add(uniformPath);
				}
			} else {
				// A path with no earlier upload but with existing content belongs to the
				// repository, so nothing is written for it.
				if (existingElement != null) {
					ignoredArchitectures.add(uniformPath);
					getLogger().warn("Ignored attempt to overwrite repository architecture with path " + uniformPath);
					// do not overwrite elements from repository (if there is no previous entry)
					continue;
				}
			}

			// Only paths that get past the checks above reach this point, so history and content
			// entries are always added as a pair.
			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			contentValues.add(uniformPath, new TokenElementInfo(uniformPath, ELanguage.XML, architectures.get(i),
					CollectionUtils.emptyList(), Collections.singletonList(new UploadedArchitectureTokenElementDetail())));
		}
		// Drops the stored ADD or DELETE state for ignored paths at or before this commit's
		// timestamp.
		uploadStateIndex.removeValuesAndPredecessors(ignoredArchitectures, currentCommit.getTimestamp());

		// Deletions are added to historyValues before the writes below, so additions and deletions
		// are stored together in one setValues call.
		handleDeletions(uploadInfo, existingArchitectures, historyValues);

		contentIndex.setValues(contentValues);
		elementHistoryIndex.setValues(historyValues);
	}

	/**
	 * Handle the architectures that are deleted: Make sure only existing
	 * architectures are deleted and don't overwrite architectures present
	 * inside the repository.
	 */
	private void handleDeletions(ArchitectureUploadInfo uploadInfo, Set<String> existingArchitectures,
			PairList<String, ElementHistoryEntry> historyValues) throws SolmeRioException, StorageException {
		// The list is copied so that retainAll does not change the upload info's own list.
		List<String> deletedPaths = new ArrayList<>(uploadInfo.getDeletedArchitectures());
		// This must run before retainAll, which would otherwise already have removed the invalid
		// paths.
		warnForInvalidDeletions(existingArchitectures, deletedPaths);
		// Only paths from earlier uploads can be deleted. For example, deleted [a, b] with
		// existing {a} removes only a, and b is reported in the warning.
		deletedPaths.retainAll(existingArchitectures);
		for (String deletedPath : deletedPaths) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
		}
		contentIndex.removeValues(deletedPaths);
	}

	/** Warn for any deletions of non existing architecture paths */
	private void warnForInvalidDeletions(Set<String> existingArchitectures, List<String> deletedPaths) {
		// This holds the deleted paths that are not among the earlier uploads.
		Set<String> invalidDeletions = CollectionUtils.subtract(deletedPaths, existingArchitectures);
		if (!invalidDeletions.isEmpty()) {
			getLogger().warn("Ignoring deletion of previously unseen architecture(s): " + invalidDeletions);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return externalArchitectureUploadRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex() throws StorageException {
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex();
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		// processCommit uses this to read the index through a store view fixed at the parent
		// commit.
		return new ExternalArchitectureUploadIndex(store);
	}

}
