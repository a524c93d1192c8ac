/*
 * Applies one pre-commit upload to the project indexes. The upload info is read from the staging
 * index of the single scheduled commit tree node. New files and changed files pass through the
 * same routine, which fills content, history, change and log file accumulators. Content is written
 * first. Deletions then add to the history, change and log file accumulators and remove paths from
 * the element index, after which history, log files and repository changes are written and the
 * commit tree is merged. A repository log entry under the artificial branch name comes last.
 * setCommitTreeAndDelta must run before processing, because it supplies the commit tree index used
 * here.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.utils.ExternalUploadUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Persists a branch of a {@link CommitTreeIndex} into an {@link BasicTokenElementIndex}.
 */
@ASolmeRioProcessor
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

	/**
	 * {@link BasicTokenElementIndex} containing all elements of repo. This index will be modified.
	 */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index")
	public BasicTokenElementIndex basicElementIndex;

	/**
	 * {@link ProjectRepositoryChangeIndex} containing repository change information. This index will be modified.
	 */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/**
	 * {@link IStore} for the {@link PreCommitUploadStagingIndex} containing the deltas from the
	 * pre-commit upload.
	 */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "raw-store")
	public IStore preCommitUploadStagingIndexRawStore;

	/** The {@link CommitTreeIndex} scheduled for this processor */
	private CommitTreeIndex commitTreeIndex;

	/**
	 * The {@link CommitTreeIndex} containing the revisions of the external upload and the {@link
	 * KeyDelta} relative to the previous listing.
	 */
	@ASolmeRioParameter(name = "precommit-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// Scheduling with an empty delta fails this assertion. The delta is not kept; only the
		// index is stored.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Exactly one commit tree node is required, and its staging index supplies the file lists,
		// contents and username.
		CCSMAssert.isTrue(commitTreeNodes.size() == 1,
				"For pre-commit we expect exactly one node and no interference with other repos!");
		PreCommitUploadCommit uploadInfo = getExternalUploadIndex(commitTreeNodes.get(0)).getCommitInfo();
		PairList<String, BasicTokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();
		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		// New files are inserted before changed files. Both calls share the same accumulators and
		// differ only in change type.
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.ADD, uploadInfo.getNewFiles());
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.EDIT, uploadInfo.getChangedFiles());
		// Content is written before deletions are handled. A path listed both as new or changed
		// and as deleted is therefore removed again by handleDeletions.
		basicElementIndex.setValues(contentValues);

		handleDeletions(uploadInfo, historyValues, changeEntries, repositoryLogFileEntries);
		// History is written once, after handleDeletions has appended its DELETE entries to the
		// same list.
		elementHistoryIndex.setValues(historyValues);

		logFileIndex.insertEntries(repositoryLogFileEntries);

		projectRepositoryChangeIndex.addChangedFiles(changeEntries);
		// The loaded commit tree is merged after the changed files have been added to the change
		// index.
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree());

		// The current commit, with its branch name mapped to the artificial branch name, serves
		// both as the logged commit and as the source of the revision string.
		CommitDescriptor artificialCommitDescriptor = ExternalUploadUtils
				.resolveNormalToArtificialBranchName(currentCommit,
						defaultBranchName);

		// Example: an upload with two new files, one changed file and no deleted files logs the
		// counts 2, 1 and 0.
		writeRepositoryLogEntry(artificialCommitDescriptor,
				PreCommitUploadChangeRetriever.REVISION_PREFIX,
				PreCommitUploadChangeRetriever.toRevisionString(artificialCommitDescriptor),
				uploadInfo.getUsername(),
				uploadInfo.getNewFiles().size(),
				uploadInfo.getChangedFiles().size(),
				uploadInfo.getDeletedFiles().size());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return PreCommitUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	private void insertFiles(PreCommitUploadCommit uploadInfo,
			PairList<String, BasicTokenElementInfo> contentValues,
			PairList<String, ElementHistoryEntry> historyValues,
			List<RepositoryChangeEntry> changeEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries,
			ERepositoryChangeType changeType, PairList<String, String> pathAndContent) {

		// Each path adds one entry to each of the four accumulators. The content entry takes its
		// language from the path and gets two empty lists.
		pathAndContent.forEach((uniformPath, content) -> {
			try {
				historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			} catch (SolmeRioException e) {
				// ElementHistoryEntry declares SolmeRioException, which the lambda cannot throw, so
				// it becomes an assertion failure.
				CCSMAssert.fail("Can not happen: " + e.getMessage());
			}
			contentValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.fromPath(uniformPath), content,
							CollectionUtils.emptyList(), CollectionUtils.emptyList()));
			// Change entries use the upload's own commit, both for the revision string and as the
			// commit. History and log file entries use currentCommit instead.
			changeEntries.add(
					new RepositoryChangeEntry(uniformPath, PreCommitUploadChangeRetriever
							.toRevisionString(uploadInfo.getCommit()), changeType, uploadInfo.getCommit()));
			// The flag is false here and true for deleted paths in handleDeletions.
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(currentCommit, uniformPath, false));
		});
	}

	private void handleDeletions(PreCommitUploadCommit uploadInfo,
			PairList<String, ElementHistoryEntry> historyValues, List<RepositoryChangeEntry> changeEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries) throws SolmeRioException, StorageException {
		// Deleted paths get history, change and log file entries but no content entry, and use the
		// DELETE change type.
		for (String deletedPath : uploadInfo.getDeletedFiles()) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
			changeEntries.add(new RepositoryChangeEntry(deletedPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
					ERepositoryChangeType.DELETE, uploadInfo.getCommit()));
			repositoryLogFileEntries.add(
					new RepositoryLogFileEntry(currentCommit, deletedPath, true));
		}

		// This removal runs after basicElementIndex.setValues in processCommitsForNodes, so
		// deletion wins for a path listed in both.
		basicElementIndex.removeValues(uploadInfo.getDeletedFiles());
	}

	@Override
	protected IStore getExternalUploadRawStore() {
		return preCommitUploadStagingIndexRawStore;
	}

	@Override
	protected PreCommitUploadStagingIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new PreCommitUploadStagingIndex(store);
	}
}
