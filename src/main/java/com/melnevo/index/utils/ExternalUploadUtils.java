package com.melnevo.index.utils;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Utilities dealing with external uploads and external commits/timestamps
 */
public class ExternalUploadUtils {

	/**
	 * Defines the offset to the code commit timestamp, if we have an external
	 * upload succeeding a code commit, since the uploaded data must always be after
	 * the corresponding code commit
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Define the default branch name for external uploads. This branch name must
	 * be different from the default branch name of code commits. Since we set all
	 * Uploads to the configured default branch otherwise, we need to define an
	 * artificial name
	 */
	public static final String DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS = "##ext-main-branch##";

	/**
	 * Resolves the "artificial" default branch name (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS)
	 * to a "normal" default branch name (e.g. main). Other branch names stay unchanged.
	 * The timestamp is kept.
	 */
	public static CommitDescriptor resolveArtificialToNormalBranchName(CommitDescriptor commit, String defaultBranchName) {
		// The name must match exactly. Any other name, including the real default, returns the
		// same instance.
		if (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.equals(commit.getBranchName())) {
			return new CommitDescriptor(defaultBranchName, commit.getTimestamp());
		}
		return commit;
	}

	/**
	 * Resolves the "normal" default branchname (e.g. main) to the "artificial" default branch name (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS).
	 * Other branch names stay unchanged.
	 */
	public static CommitDescriptor resolveNormalToArtificialBranchName(CommitDescriptor commit, String defaultBranchName) {
		String commitBranchName = commit.getBranchName();
		// The name must match exactly. A commit already on the artificial branch is returned as it
		// is, as is one on any other branch.
		if (defaultBranchName.equals(commitBranchName)) {
			return new CommitDescriptor(DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, commit.getTimestamp());
		}
		return commit;
	}

	/**
	 * Resolves the "artificial" default branch name (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS)
	 * to a "normal" default branch name (e.g. main) for the commit and its parent commits.
	 * Other branch names stay unchanged.
	 */
	public static ParentedCommitDescriptor resolveArtificialToNormalBranchName(ParentedCommitDescriptor commit, String defaultBranchName) {
		// The cast on commit selects the CommitDescriptor overload. Without it, the call would
		// resolve back to this method and recurse without end.
		return new ParentedCommitDescriptor(resolveArtificialToNormalBranchName((CommitDescriptor) commit, defaultBranchName), CollectionUtils
				.map(commit.getParentCommits(), parent -> resolveArtificialToNormalBranchName(parent, defaultBranchName)));
	}

	/**
	 * Resolves the "artificial" default branch name (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS) to
	 * a "normal" default branch name(e.g. main). Other branch names stay unchanged.
	 * Here we do the mapping already on a string level since we do not need the timestamp
	 * @param actualBranchName the Branchname which we want to resolve (artificial default branch name will be replaced with the normal default branch name)
	 * @param defaultBranchName the internal name of the repositories default branch (e.g. main)
	 */
	public static String resolveArtificialToNormalBranchName(String actualBranchName, String defaultBranchName) {
		// String-level form of the same mapping. A null name is returned unchanged, since equals
		// on null is false.
		if (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.equals(actualBranchName)) {
			return defaultBranchName;
		}
		return actualBranchName;
	}

	/**
	 * Get the adjusted External Upload / Architecture Upload commit which is
	 * offset by UPLOAD_TO_CODE_COMMIT_OFFSET milliseconds to the last corresponding
	 * Code Commit, and also avoids duplicate commit keys by searching for an
	 * (other) available timestamp. For all HEAD commits, this returns a commit
	 * descriptor for creating a new commit (with the correct timestamp), for all
	 * other commits this returns a commit descriptor for an existing commit (with
	 * the correct timestamp).
	 * 
	 * @param uploadCommit the commit to which the External Upload should be added. For code
	 *                  commits, this is the code git hash, for the corresponding
	 *                  External Upload.
	 * @param uploadStore the store to which the External Upload should be added.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit, IStore uploadStore)
			throws StorageException {

		// need to assume "now" as commit, in case the commitDescriptor relates to a HEAD
		// commit:
		long adjustedTimestamp = uploadCommit.getTimestamp();
		// A HEAD commit has no fixed time, so the current server time is the base instead.
		if (uploadCommit.isHeadCommit()) {
			adjustedTimestamp = DateUtils.getNow().getTime();
		}

		// ensure no duplicate timestamps, as commits are stored with unique
		// millisecond timestamps per branch
		Set<Long> commitKeys = BranchedStoreUtils.getCommitKeysForBranch(uploadStore, uploadCommit.getBranchName())
				.stream().map(BranchedStoreUtils::parseCommitKey).map(Pair::getSecond).collect(Collectors.toSet());

		// The offset is always added, even without a collision, so the result sorts at least 20 ms
		// after its base. E.g. base 1000 becomes 1020.
		adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;

		// Probes upward one millisecond at a time until the branch has no commit at that key. E.g.
		// with 1020 and 1021 taken, 1022 is used.
		while (commitKeys.contains(adjustedTimestamp)) {
			adjustedTimestamp += 1;
		}

		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/** Determines if the given repository identifier is a code repository. */
	public static boolean isCodeRepository(String repositoryIdentifier) {
		// Exact, case-sensitive matches against three identifiers. Every other identifier counts
		// as a code repository, and a null identifier throws a NullPointerException.
		return !repositoryIdentifier.equals("external analysis") && !repositoryIdentifier
				.equals("architecture upload") && !repositoryIdentifier.equals("Finding blacklist uploads");
	}
}
