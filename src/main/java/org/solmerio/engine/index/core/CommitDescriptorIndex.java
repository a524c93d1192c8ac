package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index stores information about the available commits in a repository.
 * The information contained here must include all available commits at any
 * time. Commits are stored as {@link ParentedCommitDescriptor}s and are
 * organized by branch name and timestamp.
 * 
 */
@AIndex(name = CommitDescriptorIndex.NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class CommitDescriptorIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Index name */
	public static final String NAME = "commit-descriptors";

	/** Appears as a branch-name to store branch independent meta data. */
	private static final String DEFAULT_BRANCH_NAME_KEY = "##default-branch##";

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/**
	 * Insert a commit into the index. Replaces the existing commit with the same
	 * {@link CommitDescriptor#toBranchTimestampKey()} if necessary.
	 */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		// Each parent must already be in the index, so commits have to be inserted parent-first. A
		// commit listing itself as parent is rejected.
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "May not be parent of itself!");
			CCSMAssert.isNotNull(getCommit(parent),
					"Encountered non-existing parent " + parent + " of commit " + commit);
		}

		// The key is only branch and timestamp, so a second commit with the same branch and
		// timestamp overwrites the first.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(commit));
	}

	/**
	 * Get a specific commit from the index. Searches by the given
	 * CommitDescriptor's {@link CommitDescriptor#toBranchTimestampKey()}.
	 */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
	}

	/** Mass-get for commits, located by their branch+timestamp key. */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {

		return getCommitsForKeys(CollectionUtils.map(commits, c -> c.toBranchTimestampKey()));
	}

	/** Internal commit getter for a list of db-keys. */
	private List<ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> keys) throws StorageException {
		return CollectionUtils.mapWithException(store.get(keys), key -> StorageUtils.deserialize(key));
	}

	/** Gets all commits from all branches. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {

		// Find all commits stored directly under the default-branch-name, and
		// filter them out as they're not actual commits
		byte[] ignoredKey = StringUtils.stringToBytes(DEFAULT_BRANCH_NAME_KEY);
		// Only the default-branch entry is dropped, by exact byte equality. All other keys are
		// read as serialized commits.
		List<byte[]> filteredKeys = CollectionUtils.filter(StorageUtils.listKeys(store),
				key -> !Arrays.equals(ignoredKey, key));

		return getCommitsForKeys(filteredKeys);
	}

	/**
	 * Get all stored commits for a given branch. The commits are sorted by
	 * timestamp in increasing order.
	 */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {

		final List<ParentedCommitDescriptor> commits = new ArrayList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {

				// Ensure that the key really is a commit and not a sub-element
				// due to prefix-id-schemes
				if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
					commits.add(StorageUtils.deserialize(value));
				}
			}

		};

		// Find all commits for the given branch
		store.scan(StringUtils.stringToBytes(branchName), callback);
		// Exceptions thrown inside the callback are held during the scan and only rethrown here,
		// so this must follow the scan.
		callback.throwCaughtException();

		// Sort the commits by timestamp
		Collections.sort(commits);

		return commits;
	}

	/**
	 * Get the latest stored commit for the given branch. The result is empty if
	 * there is no commit for the given branch.
	 */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {

		return Optional.ofNullable(CollectionUtils.getLast(getCommitsForBranch(branchName)));
	}

	/**
	 * Get all commit ids following just the first parent commit until the
	 * history on the given branch ends. This will always contain the commit
	 * given as the first element, every other commit will be an ancestor of the
	 * child-commit.
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor child,
			long lowerTimestampBoundary) throws StorageException {

		ArrayList<CommitDescriptor> parents = new ArrayList<>();
		parents.add(child);

		// If the child is not indexed, the loop never runs and the result is just the child.
		ParentedCommitDescriptor current = getCommit(child);
		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		while (current != null) {

			CommitDescriptor parentCommit = current.getFirstParentCommit();

			if (parentCommit == null) {
				break;
			}

			// TODO provide a LRU cache here
			if (!commitCache.containsKey(parentCommit)) {
				// One scan loads the parent's whole branch, from the boundary up to the parent.
				// Later first parents on the same branch are then cache hits. A parent on another
				// branch triggers a new scan.
				loadAllCommitsOnBranchIntoCache(parentCommit, lowerTimestampBoundary, commitCache);
			}

			// The parent is below the boundary or absent from the index, so the walk ends here.
			if (!commitCache.containsKey(parentCommit)) {
				break;
			}

			current = StorageUtils.deserialize(commitCache.get(parentCommit));

			// The boundary is exclusive here: a commit exactly at lowerTimestampBoundary is not
			// added.
			if (current.getTimestamp() <= lowerTimestampBoundary) {
				break;
			}

			parents.add(current);
		}

		return parents;
	}

	/**
	 * Retrieves all commits before the given <i>lastCommitToConsider</i>'s
	 * timestamp and after <i>lowerTimestampBoundary</i>. For each branch,
	 * retrieves all commits between <i>lowerTimestampBoundary</i> and the first
	 * actual available commit in the repository, e.g. when branching from
	 * <i>development</i> to <i>feature-branch</i>, the commits on
	 * <i>development</i> are also included. Returned commits ordered by
	 * timestamp but not necessarily by parent-commit hierarchy.
	 */
	public List<CommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider, long lowerTimestampBoundary)
			throws StorageException {

		return new ParentCommitsCollector().getCommitHistory(lastCommitToConsider, lowerTimestampBoundary);
	}

	/**
	 * Loads all commits on the same branch as the given child-commit between
	 * the lower timestamp boundary and the child-commit into the cache.
	 * Performs no deserialization. This saves reads as only one seek is
	 * necessary to find all commits up to a given one.
	 */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor child, long lowerTimestampBoundary,
			HashMap<CommitDescriptor, byte[]> cache) throws StorageException {

		// Always find only the relevant branch

		final String branchName = child.getBranchName();

		// The end key is exclusive, hence the incremented timestamp to include the child itself.
		// The start key includes a commit exactly at the boundary.
		store.scan(new CommitDescriptor(branchName, lowerTimestampBoundary).toBranchTimestampKey(),
				child.cloneWithIncrementedTimestamp().toBranchTimestampKey(), (key, value) -> {

					// Ensure that these are really commits and not
					// sub-elements
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						cache.put(CommitDescriptor.fromBranchTimestampKey(key), value);
					}
				});
	}

	/**
	 * Retrieve all parent {@link CommitDescriptor}s going from the given commit
	 * recursively back to the <i>lowerTimestampBoundary</i>.
	 */
	public List<ParentedCommitDescriptor> getAllParentCommits(CommitDescriptor child, long lowerTimestampBoundary)
			throws StorageException {
		ArrayList<ParentedCommitDescriptor> parents = new ArrayList<>();

		Set<CommitDescriptor> seen = new HashSet<>();
		List<ParentedCommitDescriptor> parentToAnalyze = new ArrayList<>();
		// Breadth-first over all parents. The seen set keeps a commit reached through several
		// merge paths from being added twice.
		parentToAnalyze.add(getCommit(child));

		while (!parentToAnalyze.isEmpty()) {
			ParentedCommitDescriptor current = parentToAnalyze.remove(0);
			if (!seen.add(current)) {
				continue;
			}

			// Unlike the first-parent walk, the boundary is inclusive here. A commit older than it
			// is dropped and its ancestors are not followed.
			if (current.getTimestamp() < lowerTimestampBoundary) {
				continue;
			}

			parents.add(current);
			UnmodifiableList<CommitDescriptor> parentCommits = current.getParentCommits();
			parentToAnalyze.addAll(getCommits(parentCommits));
		}
		return parents;
	}

	/**
	 * Get the first <it>actual</it> commit before the given commit. This means
	 * the returned commit is guaranteed to be contained within the index
	 * itself.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBefore(CommitDescriptor commit, long lowerTimestampBoundary)
			throws StorageException {

		List<CommitDescriptor> keys = new ArrayList<>();

		// add one to include the given commit itself
		Long upperTimestampBoundary = commit.getTimestamp() + 1;
		// For timestamp Long.MAX_VALUE the +1 wraps to Long.MIN_VALUE, which is smaller, so the
		// bound is clamped to Long.MAX_VALUE.
		if (upperTimestampBoundary < commit.getTimestamp()) {
			// if Long.MAX_VALUE was passed as timestamp, the above +1 would
			// overflow
			upperTimestampBoundary = Long.MAX_VALUE;
		}

		String branchName = commit.getBranchName();
		// The range runs from the boundary (inclusive) to the upper bound (exclusive), on this
		// branch only.
		store.scanKeys(new CommitDescriptor(branchName, lowerTimestampBoundary).toBranchTimestampKey(),
				new CommitDescriptor(branchName, upperTimestampBoundary).toBranchTimestampKey(), (key, value) -> {

					// Ensure that these are really commits and not
					// sub-elements
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						keys.add(CommitDescriptor.fromBranchTimestampKey(key));
					}
				});

		if (keys.isEmpty()) {
			return Optional.empty();
		} else {
			// All keys share one branch, so the maximum is the latest commit at or before the
			// given one.
			return Optional.of(Collections.max(keys));
		}
	}

	/**
	 * Checks if a given key has the length of a branch+timestamp key for the
	 * branch exactly. Can be used for filtering out sub-commits in prefix
	 * schemes that are stored with the same commit prefix but are shorter than
	 * a commit.
	 */
	static boolean keyLengthMatchesBranchNameLengthExactly(byte[] key, String branchName) {

		// Timestamp 1 is only a template for measuring the key length of this branch.
		byte[] branchTimestampKeyFromBranchName = new CommitDescriptor(branchName, 1L).toBranchTimestampKey();
		return key.length == branchTimestampKeyFromBranchName.length;
	}

	/**
	 * Returns a list of all commits on a given branch between, but not
	 * including <it>startCommit</it> and <it>endCommit</it>. Ordered by
	 * timestamp.
	 */
	public List<CommitDescriptor> getAllCommitsOnBranchBetween(CommitDescriptor startCommit, CommitDescriptor endCommit)
			throws StorageException {

		CCSMAssert.isTrue(startCommit.getTimestamp() < endCommit.getTimestamp(),
				"Start commit must be before end commit");
		CCSMAssert.isTrue(startCommit.getBranchName().equals(endCommit.getBranchName()),
				"Can only get commit range for one specific branch, however two different branches were given: "
						+ startCommit.getBranchName() + ", " + endCommit.getBranchName());
		String branchName = startCommit.getBranchName();
		List<CommitDescriptor> commitDescriptors = new ArrayList<>();
		// Starting at start+1 excludes startCommit. The exclusive end key excludes endCommit.
		store.scanKeys(startCommit.cloneWithIncrementedTimestamp().toBranchTimestampKey(),
				endCommit.toBranchTimestampKey(), (key, value) -> {

					// Ensure that these are really commits and not
					// sub-elements
					if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						commitDescriptors.add(CommitDescriptor.fromBranchTimestampKey(key));
					}
				});
		return commitDescriptors;
	}

	/**
	 * Store the default branch name under the special key
	 * <code>##default-branch##</code>.
	 */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {

		// Stored in the same store as the commits, which is why getAllCommits must filter this key
		// out.
		store.putWithString(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/**
	 * Get the stored default branch name.
	 */
	public String getDefaultBranchName() throws StorageException {

		// An absent entry surfaces as StorageException rather than null.
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_NAME_KEY)))
				.orElseThrow(() -> new StorageException("Default branch not yet set"));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		if (timestampByBranch.isEmpty()) {
			return;
		}

		String branchName = CollectionUtils.getAny(timestampByBranch.keySet());
		// getAny is only meaningful because the same condition requires exactly one entry. A
		// single precommit branch is dropped entirely, regardless of its cut-off timestamp.
		if (timestampByBranch.size() == 1 && PreCommitUtils.isPrecommitBranch(branchName)) {
			rollbackPrecommitBranch(branchName);
			return;
		}

		// ensure no commits become orphaned
		Set<CommitDescriptor> deleted = new HashSet<>();
		Set<CommitDescriptor> requiredParents = new HashSet<>();
		// Commits strictly newer than their branch's cut-off are deleted. Branches without a
		// cut-off are kept whole.
		for (ParentedCommitDescriptor commit : getAllCommits()) {
			Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
			if ((cutOffTimestamp != null) && (commit.getTimestamp() > cutOffTimestamp)) {
				deleted.add(commit);
			} else {
				// Parents of commits that are themselves deleted are not collected, so deleting a
				// whole chain is allowed.
				requiredParents.addAll(commit.getParentCommits());
			}
		}
		// For example, a branch forked from a commit after the cut-off would lose its parent. In
		// that case nothing is removed and the whole rollback is refused.
		if (CollectionUtils.intersectionSet(deleted, requiredParents).isEmpty() == false) {
			throw new StorageException("Did not perform rollback as this would lead to missing parent commits.");
		}

		// remove commits
		List<byte[]> deleteKeys = CollectionUtils.map(deleted, CommitDescriptor::toBranchTimestampKey);
		store.remove(deleteKeys);
	}
	
	/** Deletes all commits for one precommit-ID */
	private void rollbackPrecommitBranch(String branchName) throws StorageException {
		List<byte[]> toDelete = new ArrayList<>();
		byte[] prefix = StringUtils.stringToBytes(branchName);
		// Keys of other branches sharing this prefix are longer.
		store.scanKeys(prefix, (key, value) -> {
			if (keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
				toDelete.add(key);
			}
		});
		// An empty list is not passed to remove.
		if (toDelete.isEmpty() == false) {
			store.remove(toDelete);
		}		
	}

	/** Utility class for collecting parent-commits in a tree-traversal. */
	private class ParentCommitsCollector {

		/** Holds the commits that have not yet been resolved. */
		private Set<CommitDescriptor> commitsWithUnknownParents = new HashSet<>();

		/** The final collection where results are gathered. */
		private final Set<CommitDescriptor> commitsInTimeRange = new HashSet<>();

		/**
		 * Cache of all available commits. This allows for loading all commits
		 * on a branch in one go, which is a lot faster than deserializing and
		 * accessing seperately.
		 * <p>
		 * Will grow large in large repos. Maybe make LRU with 1,000 elements?
		 */
		private final HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		/**
		 * See {@link CommitDescriptorIndex#getCommitHistory(CommitDescriptor, long)}.
		 */
		private List<CommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider,
				long lowerTimestampBoundary) throws StorageException {

			// Only the nearest indexed commit at or before lastCommitToConsider seeds the search.
			// Its parents are walked even when it sits exactly on the boundary, though it is then
			// not collected itself.
			CommitDescriptorIndex.this.getFirstActualCommitBefore(lastCommitToConsider, lowerTimestampBoundary)
					.ifPresent(lastActualCommit -> {
						commitsWithUnknownParents.add(lastActualCommit);
						if (lastActualCommit.getTimestamp() > lowerTimestampBoundary) {
							commitsInTimeRange.add(lastActualCommit);
						}
					});

			// Each round resolves one generation of parents across all branches, until no parent
			// lies after the boundary.
			while (!commitsWithUnknownParents.isEmpty()) {
				List<ParentedCommitDescriptor> parentedCommits = new ArrayList<>(commitsWithUnknownParents.size());
				for (CommitDescriptor commitWithoutParents : commitsWithUnknownParents) {

					if (!commitCache.containsKey(commitWithoutParents)) {
						// Parents are strictly after the boundary, so they fall inside the range
						// this scan loads.
						CommitDescriptorIndex.this.loadAllCommitsOnBranchIntoCache(commitWithoutParents,
								lowerTimestampBoundary, commitCache);
					}

					parentedCommits.add(StorageUtils.deserialize(commitCache.get(commitWithoutParents)));

				}

				updateCommits(lowerTimestampBoundary, parentedCommits);
			}

			// Ordered by timestamp, not by parent hierarchy.
			return CollectionUtils.sort(commitsInTimeRange);
		}

		/**
		 * Updates the parent collections for the next step.
		 */
		private void updateCommits(long lowerTimestampBoundary, List<ParentedCommitDescriptor> parentedCommits) {
			// Clearing is only safe because the caller has already turned every pending commit
			// into parentedCommits.
			commitsWithUnknownParents.clear();

			for (ParentedCommitDescriptor parentedCommit : parentedCommits) {
				for (CommitDescriptor parent : parentedCommit.getParentCommits()) {

					long timestamp = parent.getTimestamp();
					// Parents at or below the boundary are neither collected nor expanded, which
					// ends the traversal.
					if (timestamp > lowerTimestampBoundary) {
						commitsWithUnknownParents.add(parent);
						commitsInTimeRange.add(parent);
					}
				}
			}
		}
	}
}
