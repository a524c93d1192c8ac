/*
 * Persists one commit's uploaded architectures into the content index and records add, edit and
 * delete entries in the element history. processCommit loads the commit record from the raw upload
 * store and builds an upload index over the parent commit to learn which architecture paths were
 * uploaded before. It then classifies each uploaded path, skipping paths already held in the
 * content index by anything other than an earlier upload, and filters deletions to previously
 * uploaded paths. All content and history writes happen at the end, after deletions have added
 * their entries to the shared history list; currentCommit and elementHistoryIndex are inherited.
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

/** Reads uploaded architectures and persists them to content index */
@ASolmeRioProcessor(description = "Reads uploaded architectures and persists them into the content index.")
public class ExternalArchitectureUploadPersister
		extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	/** The delta for changes retrieved from the repository */
	@ASolmeRioFieldParameter(parameter = "external-architecture-upload-changes", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta changeIndexDelta;

	/** The content index */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The index used for reading the uploads from */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store", description = "The index used for reading the uploads from.")
	public IStore externalArchitectureUploadRawStore;

	/** The index storing the architecture analysis state */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The index storing the architecture analysis state.")
	public ArchitectureUploadAnalysisStateIndex uploadStateIndex;

	/** {@inheritDoc} */
	@Override
	public void processCommit(ArchitectureUploadInfo uploadInfo) throws SolmeRioException {
		// The commit key is built from the current commit's branch and timestamp; the stored
		// commit record is needed only for its parent commit name.
		BranchCommitInfo commitInfo = StorageUtils
				.deserialize(externalArchitectureUploadRawStore
						.get(BranchedStoreUtils.commitKey(BranchedStoreUtils
								.createCommitName(currentCommit.getBranchName(), currentCommit.getTimestamp()))));
		Set<String> existingArchitectures = new HashSet<String>();
		// Without a parent commit the set stays empty, so every uploaded path counts as ADD and
		// every requested deletion is ignored with a warning.
		if (commitInfo.getParentCommitName() != null) {
			ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
					new BranchCommitReadingStore(externalArchitectureUploadRawStore,
							commitInfo.getParentCommitName()));
			existingArchitectures = new HashSet<String>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
		}

		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();

		// The two lists are read in parallel: entry i of the paths belongs to architecture text i,
		// so the architectures list needs at least as many entries as the paths list.
		List<String> changedPaths = uploadInfo.getUniformPaths();
		List<String> architectures = uploadInfo.getArchitectures();
		List<String> architecturesWithoutChanges = new ArrayList<>();

		for (int i = 0; i < changedPaths.size(); i++) {
			String uniformPath = changedPaths.get(i);
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
			// Looked up before classification because it decides both the unchanged check for
			// edits and the overwrite guard for new paths.
			TokenElementInfo existingElement = (TokenElementInfo) contentIndex.getValue(uniformPath);
			if (existingArchitectures.contains(uniformPath)) {
				changeType = ERepositoryChangeType.EDIT;
				// An edit whose text equals the stored text is only noted as unchanged; it still
				// gets an EDIT history entry and a content rewrite below.
				if (existingElement != null && existingElement.getText() != null
						&& existingElement.getText().equals(architectures.get(i))) {
					architecturesWithoutChanges.add(uniformPath);
				}
			} else {
				// A path absent from the parent upload but present in the content index belongs to
				// other content, so it is skipped with no history or content write.
				if (existingElement != null) {
					getLogger().warn("Ignored attempt to overwrite repository architecture with path " + uniformPath);
					continue;
				}
			}

			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));

			contentValues.add(uniformPath,
					new TokenElementInfo(uniformPath, ELanguage.XML, architectures.get(i), CollectionUtils.emptyList(),
							Collections.singletonList(new UploadedArchitectureTokenElementDetail())));
		}
		// Unchanged architectures are passed to the analysis state index together with the current
		// commit timestamp.
		uploadStateIndex.removeValuesAndPredecessors(architecturesWithoutChanges, currentCommit.getTimestamp());
		// Deletions run before the writes because they append DELETE entries to the same history
		// list written below.
		handleDeletions(uploadInfo, existingArchitectures, historyValues);

		contentIndex.setValues(contentValues);
		elementHistoryIndex.setValues(historyValues);
	}

	/** Compute deletions, add to history and remove from index */
	private void handleDeletions(ArchitectureUploadInfo uploadInfo, Set<String> existingArchitectures,
			PairList<String, ElementHistoryEntry> historyValues) throws SolmeRioException, StorageException {
		// Copied so that retainAll below does not modify the upload info's own list.
		List<String> deletedPaths = new ArrayList<>(uploadInfo.getDeletedArchitectures());
		warnForInvalidDeletions(existingArchitectures, deletedPaths);
		// For example, deleted [a, b] with existing {a} warns about b and deletes only a.
		deletedPaths.retainAll(existingArchitectures);

		for (String deletedPath : deletedPaths) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
		}
		contentIndex.removeValues(deletedPaths);
	}

	/** Print a warning for invalid deletions of architectures */
	private void warnForInvalidDeletions(Set<String> existingArchitectures, List<String> deletedPaths) {
		// Holds the requested deletions that were not uploaded in the parent commit.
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
		// Narrows the index returned by the base class to the architecture upload index type.
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex();
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new ExternalArchitectureUploadIndex(store);
	}

}
