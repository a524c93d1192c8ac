package com.melnevo.service.findings;

import org.solmerio.engine.index.diff.TokenBasedDiffer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.lib.commons.diff.DiffDescription;

/**
 * Base class of services that tell how findings were introduced and removed:
 * by a change of their own file, with their file, or by a change elsewhere.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends SolmeRioServiceBase {

	/**
	 * Returns the finding with the changes of its file in its birth and death
	 * commit, found by comparing the file's content at each commit's first parent
	 * with its content at the commit.
	 */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		String uniformPath = finding.getLocation().getUniformPath();
		CommitDescriptor birth = finding.getBirthCommit();
		TokenElementInfo beforeBirth = readElementBefore(uniformPath, birth);
		TokenElementInfo atBirth = readElement(uniformPath, birth);
		boolean createdByOtherChange = isUnchanged(beforeBirth, atBirth);
		DiffDescription creationDiff = null;
		if (beforeBirth != null && atBirth != null && !createdByOtherChange) {
			creationDiff = new TokenBasedDiffer().diff(beforeBirth, atBirth);
		}

		boolean removedByOtherChange = false;
		DiffDescription removalDiff = null;
		if (!finding.isAlive()) {
			CommitDescriptor death = finding.getDeathCommit();
			TokenElementInfo beforeDeath = readElementBefore(uniformPath, death);
			TokenElementInfo atDeath = readElement(uniformPath, death);
			removedByOtherChange = isUnchanged(beforeDeath, atDeath);
			if (beforeDeath != null && atDeath != null && !removedByOtherChange) {
				removalDiff = new TokenBasedDiffer().diff(beforeDeath, atDeath);
			}
		}
		return new TrackedFindingWithDiffInfo(finding, creationDiff, createdByOtherChange, removalDiff,
				removedByOtherChange);
	}

	/** Returns whether the file exists in both states with the same content. */
	private static boolean isUnchanged(TokenElementInfo before, TokenElementInfo after) {
		return before != null && after != null && before.getText().equals(after.getText());
	}

	/**
	 * Returns the file at the first parent of the commit as the commit-descriptors index stores it (for a branch's
	 * first commit a commit of another branch), or null if the commit has no parent or the file does not exist there.
	 */
	private TokenElementInfo readElementBefore(String uniformPath, CommitDescriptor commit) throws StorageException {
		CommitDescriptor parent = openCommitDescriptorIndex().getCommit(commit).getFirstParentCommit();
		if (parent == null) {
			return null;
		}
		return readElement(uniformPath, parent);
	}

	/** Returns the file at the commit, or null if it does not exist there. */
	private TokenElementInfo readElement(String uniformPath, CommitDescriptor commit) throws StorageException {
		return IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getValue(uniformPath);
	}
}
