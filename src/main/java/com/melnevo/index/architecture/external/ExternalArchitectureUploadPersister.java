/*
 * Turns architecture uploads into content, history and log entries. processCommitsForNodes reads
 * each commit tree node's upload info and passes it to processUploadInfo, which compares the
 * uploaded and deleted paths with the architectures known at the parent commit in the raw upload
 * store. It then writes content, element history and log file entries. Afterwards one repository
 * log entry is written that counts only the last change type per path. The inherited currentCommit
 * is read throughout, and getCommitTreeIndex returns whatever setCommitTreeAndDelta stored, so it
 * is null until that setter has run.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.utils.ExternalUploadUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.UploadedArchitectureTokenElementDetail;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persists external architecture uploads into the content index.
 */
@ASolmeRioProcessor(description = "Reads uploaded architectures and persists them into the content index.")
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	/** The revision message prefix for commits. */
	private static final String REVISION_PREFIX = "Architecture Analysis";

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index")
	public TokenElementIndex contentIndex;

	/** The {@link IStore} from which uploaded architectures are loaded. */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store")
	public IStore externalArchitectureUploadRawStore;

	/**
	 * The index holding a mapping from (uniform) path to
	 * {@link ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType} and {@link CommitDescriptor} for uploads.
	 */
	@ASolmeRioFieldParameter(parameter = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, attribute = "rw-index")
	public ArchitectureUploadAnalysisStateIndex uploadStateIndex;

	/** The commit tree index of the architecture uploads. */
	private CommitTreeIndex commitTreeIndex;

	/** Sets the commit tree index and the key delta. */
	@ASolmeRioParameter(name = "external-architecture-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The delta is only checked, never stored; scheduling with an empty delta fails here
		// before the commit tree index is assigned.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// After the loop this holds the info of the last node, which supplies the message and
		// username. It stays null for an empty node list, so no repository log entry is written
		// then.
		ArchitectureUploadInfo uploadInfo = null;
		// Only the most recently performed operation for each path is relevant
		Map<String, ERepositoryChangeType> lastOperationForPath = new HashMap<>();
		// Nodes are handled in list order, and a later node overwrites an earlier change type for
		// the same path: a path added in the first node and deleted in the second counts once, as
		// a delete.
		for (ICommitTreeNode node : commitTreeNodes) {
			uploadInfo = getExternalUploadIndex(node).getCommitInfo();
			processUploadInfo(uploadInfo, lastOperationForPath);
		}
		// The repository log should not be noisy; only add the number of
		// changes by the last operation for each path.
		int added = (int) lastOperationForPath.values().stream().filter(value -> value == ERepositoryChangeType.ADD)
				.count();
		int edited = (int) lastOperationForPath.values().stream().filter(value -> value == ERepositoryChangeType.EDIT)
				.count();
		int deleted = (int) lastOperationForPath.values().stream()
				.filter(value -> value == ERepositoryChangeType.DELETE).count();

		// The log entry is written against the descriptor derived from currentCommit and
		// defaultBranchName, not against currentCommit itself.
		CommitDescriptor artificialCommitDescriptor = ExternalUploadUtils.resolveNormalToArtificialBranchName(
				currentCommit,
				defaultBranchName);
		if (uploadInfo != null) {
			writeRepositoryLogEntry(artificialCommitDescriptor, REVISION_PREFIX, uploadInfo.getMessage(),
					uploadInfo.getUsername(), added, edited, deleted);
		}
	}

	/**
	 * Processes a specific {@link ArchitectureUploadInfo}.
	 */
	private void processUploadInfo(ArchitectureUploadInfo uploadInfo,
			Map<String, ERepositoryChangeType> lastOperationForPath)
					throws StorageException, SolmeRioException {

		// Loads the stored commit record of currentCommit, not of the node, so that its parent
		// commit name can be read.
		BranchCommitInfo commitInfo = (BranchCommitInfo) StorageUtils.deserialize(
				externalArchitectureUploadRawStore.get(
						BranchedStoreUtils.commitKey(
								BranchedStoreUtils.createCommitName(currentCommit.getBranchName(),
										currentCommit.getTimestamp()))));

		// Paths present at the parent commit; this set is empty for a commit without a parent.
		Set<String> existingArchitectures = getExistingArchitectures(commitInfo);
		List<String> uniformPaths = uploadInfo.getUniformPaths();

		// Uploaded paths that already existed at the parent; these become EDIT rather than ADD.
		Set<String> editedArchitectures = new HashSet<>(uniformPaths);
		editedArchitectures.retainAll(existingArchitectures);
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		// The change type is chosen in the order EDIT, then DELETE, then ADD. A path that is both
		// uploaded and deleted counts as EDIT if it existed at the parent, otherwise as DELETE; a
		// path that is only uploaded and new counts as ADD.
		for (String uniformPath : CollectionUtils.unionSet(uniformPaths, uploadInfo.getDeletedArchitectures())) {
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
			if (editedArchitectures.contains(uniformPath)) {
				changeType = ERepositoryChangeType.EDIT;
			} else if (uploadInfo.getDeletedArchitectures().contains(uniformPath)) {
				changeType = ERepositoryChangeType.DELETE;
			}
			lastOperationForPath.put(uniformPath, changeType);

			// Only the DELETE type sets the deletion flag of the log file entry; ADD and EDIT both
			// record it as not deleted.
			repositoryLogFileEntries.add(
					new RepositoryLogFileEntry(currentCommit, uniformPath, changeType == ERepositoryChangeType.DELETE));
		}

		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();

		// Content and history for uploaded paths are collected first, and deletion history is
		// appended afterwards into the same history list.
		updateContentAndHistoryValues(uploadInfo, existingArchitectures, contentValues, historyValues);

		// handleDeletions removes content at once, before the collected content is set below. A
		// path that existed, is re-uploaded and is deleted in the same upload is therefore removed
		// and then written again, and stays present.
		handleDeletions(uploadInfo, existingArchitectures, historyValues);

		contentIndex.setValues(contentValues);
		elementHistoryIndex.setValues(historyValues);
		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return ExternalArchitectureUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	/**
	 * Retrieves the {@link CommitTreeIndex}
	 */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/**
	 * Creates new content and history values from the {@link ArchitectureUploadInfo}
	 * and adds them to the given {@link PairList}s.
	 */
	private void updateContentAndHistoryValues(ArchitectureUploadInfo uploadInfo,
			Set<String> existingArchitectures, PairList<String, TokenElementInfo> contentValues,
			PairList<String, ElementHistoryEntry> historyValues) throws StorageException, SolmeRioException {
		List<String> changedPaths = uploadInfo.getUniformPaths();
		List<String> architectures = uploadInfo.getArchitectures();
		List<String> ignoredArchitectures = new ArrayList<String>();

		for (int i = 0; i < changedPaths.size(); i++) {
			String uniformPath = changedPaths.get(i);
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
			// Looked up in the content index itself, which can also hold elements that did not
			// come from architecture uploads.
			TokenElementInfo existingElement = contentIndex.getValue(uniformPath);

			if (existingArchitectures.contains(uniformPath)) {
				changeType = ERepositoryChangeType.EDIT;
				// For an existing path with identical text the path is noted as ignored, but the
				// loop does not skip it, so a history entry and content are still written with
				// EDIT.
				if (existingElement != null && existingElement.getText() != null
						&& existingElement.getText().equals(architectures.get(i))) {
					ignoredArchitectures.add(uniformPath);
				}
			} else {
				// A new upload path whose element already exists in the content index is skipped
				// with a warning, and no history or content is written for it, so uploads cannot
				// overwrite such elements.
				if (existingElement != null) {
					ignoredArchitectures.add(uniformPath);
					getLogger().warn(
							"Ignored attempt to overwrite repository architecture with path " + uniformPath);
					continue;
				}
			}

			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			// Text is paired with the path by index, which relies on the equal list sizes checked
			// by the ArchitectureUploadInfo constructor. It is stored as XML with an empty token
			// list and one uploaded-architecture detail.
			contentValues.add(uniformPath,
					new TokenElementInfo(uniformPath, ELanguage.XML, architectures.get(i),
							CollectionUtils.emptyList(),
							Collections.singletonList(new UploadedArchitectureTokenElementDetail())));
		}
	}

	/** Gets the existing architectures for the commitInfo. */
	private Set<String> getExistingArchitectures(BranchCommitInfo commitInfo)
			throws StorageException {
		// A commit without a parent is the first on its branch, so no architecture can exist yet.
		if (commitInfo.getParentCommitName() == null) {
			return new HashSet<>();
		}

		// Reads the upload index as it stood at the parent commit, through a store view fixed to
		// that commit.
		ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
				new BranchCommitReadingStore(externalArchitectureUploadRawStore, commitInfo.getParentCommitName()));
		return new HashSet<>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
	}

	/**
	 * Removes deleted architectures from the {@link #contentIndex} and adds new
	 * {@link ElementHistoryEntry} to the given history values.
	 */
	private void handleDeletions(ArchitectureUploadInfo uploadInfo, Set<String> existingArchitectures,
			PairList<String, ElementHistoryEntry> historyValues) throws SolmeRioException, StorageException {
		// Copied so that retainAll below does not change the list held by the upload info.
		List<String> deletedPaths = new ArrayList<>(uploadInfo.getDeletedArchitectures());
		// Warns before filtering, because retainAll drops exactly the paths this warning reports.
		warnForInvalidDeletions(existingArchitectures, deletedPaths);

		deletedPaths.retainAll(existingArchitectures);
		for (String deletedPath : deletedPaths) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
		}
		contentIndex.removeValues(deletedPaths);
	}

	/** Warns if illegal deletions are made. */
	private void warnForInvalidDeletions(Set<String> existingArchitectures, List<String> deletedPaths) {
		// Deleted paths that were not present at the parent commit; these get neither history nor
		// content removal.
		Set<String> invalidDeletions = CollectionUtils.subtract(deletedPaths, existingArchitectures);
		if (!invalidDeletions.isEmpty()) {
			getLogger().warn(
					"Ignoring deletion of previously unseen architecture(s): " + invalidDeletions);
		}
	}

	@Override
	protected IStore getExternalUploadRawStore() {
		return externalArchitectureUploadRawStore;
	}


	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// Narrows the inherited result so that getCommitInfo in processCommitsForNodes can be used
		// as the architecture upload info.
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex(node);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new ExternalArchitectureUploadIndex(store);
	}
}
