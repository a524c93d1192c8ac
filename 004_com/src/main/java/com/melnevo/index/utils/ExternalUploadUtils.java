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

/**
 * Utilities related to dealing with external uploads.
 * <p/>
 * External uploads always use the fixed
 * {@link #DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS} branch name. This class
 * contains methods converting between this artificial branch name and the
 * default branch name of the repository, so that the rest of the system can
 * work as if uploads were done to the repository default branch.
 */
public class ExternalUploadUtils {

	/**
	 * The offset in milliseconds that is added to the timestamp of an upload
	 * commit in {@link #getAdjustedCommit(CommitDescriptor, IStore)}.
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/** The fixed branch name to indicate an external upload. */
	public static final String DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS = "##ext-main-branch##";

	/**
	 * For external uploads "commits" to the index use the
	 * {@link #DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS} branch name instead of
	 * the actual default branch name of the repository. Therefore, during
	 * retrieval they need to be converted back. This methods converts the
	 * {@link #DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS} branch name to the
	 * actual branch name.
	 */
	public static CommitDescriptor resolveArtificialToNormalBranchName(CommitDescriptor commit,
			String defaultBranchName) {
		// Only the exact artificial name is mapped back. The new descriptor keeps only the
		// timestamp, and every other commit, including one with a null branch name, is returned as
		// the same instance.
		if (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.equals(commit.getBranchName())) {
			return new CommitDescriptor(defaultBranchName, commit.getTimestamp());
		}
		return commit;
	}

	/**
	 * For external uploads "commits" to the index use the special branch name
	 * {@link #DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS} instead of the actual
	 * default branch name of the project. Thus every commit with the
	 * {@code defaultBranchName} is converted to one with the new default branch
	 * name for external uploads, all others are left untouched.
	 */
	public static CommitDescriptor resolveNormalToArtificialBranchName(CommitDescriptor commit,
			String defaultBranchName) {
		String commitBranchName = commit.getBranchName();
		// Inverse of the mapping above. defaultBranchName must not be null, while a commit with a
		// null branch name simply does not match and is returned unchanged.
		if (defaultBranchName.equals(commitBranchName)) {
			return new CommitDescriptor(DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, commit.getTimestamp());
		}
		return commit;
	}

	/**
	 * Replaces the artificial branch name for external uploads
	 * {@link #DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS} with the default branch
	 * name for the commit and all its parents.
	 */
	public static ParentedCommitDescriptor resolveArtificialToNormalBranchName(ParentedCommitDescriptor commit,
			String defaultBranchName) {
		// The casts select the CommitDescriptor overload, so the commit and each parent get the
		// single-commit mapping instead of recursing into this method.
		return new ParentedCommitDescriptor(
				resolveArtificialToNormalBranchName((CommitDescriptor) commit, defaultBranchName),
				CollectionUtils.map(commit.getParentCommits(),
						parent -> resolveArtificialToNormalBranchName((CommitDescriptor) parent, defaultBranchName)));
	}

	/**
	 * Replaces the artificial branch name for external uploads
	 * {@link #DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS} with the default branch
	 * name.
	 */
	public static String resolveArtificialToNormalBranchName(String actualBranchName, String defaultBranchName) {
		if (DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.equals(actualBranchName)) {
			return defaultBranchName;
		}
		return actualBranchName;
	}

	/**
	 * Increases the commit timestamp by {@link #UPLOAD_TO_CODE_COMMIT_OFFSET}
	 * milliseconds and then further by one millisecond at a time while a
	 * commit with that timestamp already exists on the given branch in the
	 * given upload store.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit, IStore uploadStore)
			throws StorageException {
		// Commit keys are parsed and only their timestamp part is kept, so this is the set of
		// timestamps already taken on the upload's branch.
		Set<Long> commitKeys = BranchedStoreUtils.getCommitKeysForBranch(uploadStore, uploadCommit.getBranchName()).stream()
				.map(BranchedStoreUtils::parseCommitKey).map(Pair::getSecond).collect(Collectors.toSet());
		// Example: an upload at 1000 with existing keys 1020 and 1021 is moved to 1022. The result
		// is always at least the offset later than the upload, and the loop ends because the set
		// is finite.
		long adjustedTimestamp = uploadCommit.getTimestamp() + UPLOAD_TO_CODE_COMMIT_OFFSET;
		while (commitKeys.contains(adjustedTimestamp)) {
			adjustedTimestamp++;
		}
		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/**
	 * Whether the repository with the given identifier is a code repository,
	 * which actually contains VCS history.
	 */
	public static boolean isCodeRepository(String repositoryIdentifier) {
		// The comparison is exact and case-sensitive, and a null identifier throws instead of
		// returning false.
		return !repositoryIdentifier.equals("external analysis")
				&& !repositoryIdentifier.equals("architecture upload")
				&& !repositoryIdentifier.equals("Finding blacklist uploads");
	}
}
