package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The changes a user uploaded for a pre-commit analysis: new and changed files with their content and deleted files,
 * relative to the parent commit. It belongs to a commit on the user's pre-commit branch at the upload time.
 */
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	private final String username;

	/** The commit the changes are relative to. */
	private final ParentedCommitDescriptor parentCommit;

	/** The new files with their content, by uniform path. */
	private final PairList<String, String> newFiles;

	/** The changed files with their content, by uniform path. */
	private final PairList<String, String> changedFiles;

	/** The uniform paths of the deleted files. */
	private final ArrayList<String> deletedFiles;

	/** Constructor. */
	public PreCommitUploadCommit(String username, ParentedCommitDescriptor parentCommit,
			PairList<String, String> newFiles, PairList<String, String> changedFiles, List<String> deletedFiles) {
		super(new CommitDescriptor(PreCommitUtils.createPrecommitBranchName(username), System.currentTimeMillis()));
		this.username = username;
		this.parentCommit = parentCommit;
		this.newFiles = newFiles;
		this.changedFiles = changedFiles;
		this.deletedFiles = new ArrayList<>(deletedFiles);
	}

	/** Returns the name of the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit the changes are relative to. */
	public ParentedCommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/** Returns the new files with their content. */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/** Returns the changed files with their content. */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns the uniform paths of the deleted files. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}
}
