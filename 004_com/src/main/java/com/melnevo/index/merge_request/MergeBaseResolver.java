package com.melnevo.index.merge_request;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Resolves the merge base of two commits. */
public class MergeBaseResolver {

	/** One week in milliseconds. */
	static final long BACKOFF_TIMESPAN = 1000 * 60 * 60 * 24 * 7;

	/** Cached nodes of the searched commit graph. */
	private final HashMap<CommitDescriptor, ParentedCommitDescriptor> parentedCommits = new HashMap<>();

	/**
	 * Instances are created only through the static entry point, so every call starts with an
	 * empty commit cache.
	 */
	private MergeBaseResolver() {
	}

	/** Computes the merge parent info for the given source and target commit. */
	public static Optional<MergeParentInfo> computeMergeParentInfo(
			CommitDescriptor inputSourceCommit, CommitDescriptor inputTargetCommit, CommitDescriptorIndex commitIndex)
			throws StorageException, BadRequestException {
		// Both inputs may point between commits; they are mapped to actual commits first, and a
		// BadRequestException is thrown if either has none.
		ParentedCommitDescriptor sourceCommit = resolveCommitOrThrow(inputSourceCommit, commitIndex);
		ParentedCommitDescriptor targetCommit = resolveCommitOrThrow(inputTargetCommit, commitIndex);

		MergeBaseResolver resolverInstance = new MergeBaseResolver();
		// Loading must come before the search, because the search follows only parents found in
		// the cache and stops where the cache ends.
		resolverInstance.loadRelevantCommits(sourceCommit, targetCommit, commitIndex);
		return resolverInstance.computeMergeParentInfo(sourceCommit, targetCommit);
	}

	/** Loads the history of the source and target commit into the cache. */
	private void loadRelevantCommits(ParentedCommitDescriptor sourceCommit, ParentedCommitDescriptor targetCommit,
			CommitDescriptorIndex commitIndex) throws StorageException {
		// Seeding the cache with both endpoints lets later lookups of them skip the index.
		this.parentedCommits.put(sourceCommit, sourceCommit);
		this.parentedCommits.put(targetCommit, targetCommit);

		Set<CommitDescriptor> sourceTree = new HashSet<>();
		Set<CommitDescriptor> targetTree = new HashSet<>();

		Set<CommitDescriptor> sourceTreeFrontier = new HashSet<>(Collections.singleton(sourceCommit));
		Set<CommitDescriptor> targetTreeFrontier = new HashSet<>(Collections.singleton(targetCommit));

		// The two histories are walked back alternately, each bounded by the other's frontier. The
		// loop ends when the source frontier is empty, either because its branches run out or
		// because every source path has reached target history.
		while (!sourceTreeFrontier.isEmpty()) {
			// The source may run up to one week past the oldest target frontier commit. For
			// example, a target frontier at timestamp 1,000,000,000 gives a break time of
			// 395,200,000.
			long breakTime = (getTimestampOrZeroIfNull(oldest(targetTreeFrontier)) - BACKOFF_TIMESPAN);
			sourceTreeFrontier = advanceTree(sourceTreeFrontier, sourceTree, breakTime, commitIndex);
			if (sourceTreeFrontier.isEmpty()) {
				return;
			}
			// The target is walked only to 1 ms before the oldest source frontier commit, so it
			// never overtakes the source.
			targetTreeFrontier = advanceTree(targetTreeFrontier, targetTree,
					getTimestampOrZeroIfNull(oldest(sourceTreeFrontier)) - 1, commitIndex);
			// Source frontier commits already reached by the target are where the histories meet,
			// so they are not walked further.
			sourceTreeFrontier.removeAll(targetTreeFrontier);
			sourceTreeFrontier.removeAll(targetTree);
		}

	}

	/**
	 * Returns the timestamp of the given commit or 0, if the commit is null.
	 */
	private static long getTimestampOrZeroIfNull(CommitDescriptor commit) {
		if (commit != null) {
			return commit.getTimestamp();
		}
		return 0;
	}

	/**
	 * Returns the frontier for the next iteration traverses the entire
	 * frontier and returns its parents. Manipulates the given tree and returns
	 * the new frontier of the given tree.
	 */
	private Set<CommitDescriptor> advanceTree(Set<CommitDescriptor> frontierNodes, Set<CommitDescriptor> treeNodes,
			long breakTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// A negative break time from the one-week backoff is clamped to the start of history.
		if (breakTimestamp < 0) {
			breakTimestamp = 0;
		}
		HashSet<CommitDescriptor> newFrontier = new HashSet<>();
		Deque<CommitDescriptor> worklist = new ArrayDeque<>(frontierNodes);

		while (!worklist.isEmpty()) {
			CommitDescriptor frontierNode = worklist.poll();
			// The tree doubles as the visited set, so each commit is expanded at most once per
			// tree even when reached over several paths.
			if (treeNodes.contains(frontierNode)) {
				continue;
			}
			treeNodes.add(frontierNode);
			worklist.addAll(advanceFrontierNode(frontierNode, breakTimestamp, newFrontier, treeNodes, commitIndex));
		}

		return newFrontier;
	}

	/** Finds all commits on the branch of the given frontierNode up to parents. */
	private Set<CommitDescriptor> advanceFrontierNode(CommitDescriptor frontierNode, long breakTimestamp,
			HashSet<CommitDescriptor> newFrontier, Set<CommitDescriptor> treeNodes, CommitDescriptorIndex commitIndex)
			throws StorageException {
		// Parents on other branches are walked explicitly. Same-branch ancestors are covered by
		// the timestamp range below.
		Set<CommitDescriptor> newWorklistItems = new HashSet<>(
				getParentsOnOtherBranch(cacheParentedCommit(frontierNode, commitIndex)));

		// The range runs from the break time up to 1 ms before the frontier node, so the node
		// itself is excluded.
		List<ParentedCommitDescriptor> commitsInTimeframe = getAllCommitsOnBranchFromTo(frontierNode.getBranchName(),
				breakTimestamp, frontierNode.getTimestamp() - 1, commitIndex);

		if (!commitsInTimeframe.isEmpty()) {
			CommitDescriptor oldestInTimeframe = oldest(commitsInTimeframe);
			for (ParentedCommitDescriptor commitOnBranch : commitsInTimeframe) {
				cacheParentedCommit(commitOnBranch, commitIndex);
				newWorklistItems.addAll(getParentsOnOtherBranch(commitOnBranch));
				// This is an identity check, which works because oldest() returns an element of
				// this list. The oldest commit stays on the frontier for the next round, and the
				// newer ones are final tree members.
				if (commitOnBranch != oldestInTimeframe) {
					treeNodes.add(commitOnBranch);
				} else {
					newFrontier.add(oldestInTimeframe);
				}
			}
		} else {
			// With nothing in range, the walk still steps back one commit on the branch, ignoring
			// the break time, so a frontier on a sparse branch keeps moving.
			Optional<CommitDescriptor> nextParent = commitIndex.getFirstActualCommitBefore(
					new CommitDescriptor(frontierNode.getBranchName(), frontierNode.getTimestamp() - 1), 0);

			if (nextParent.isPresent()) {
				newFrontier.add(nextParent.get());
				newWorklistItems.addAll(getParentsOnOtherBranch(cacheParentedCommit(nextParent.get(), commitIndex)));
			}
		}
		return newWorklistItems;
	}

	/**
	 * Returns a parented commit descriptor for the given commit and saves it in
	 * {@link #parentedCommits}.
	 */
	private ParentedCommitDescriptor cacheParentedCommit(CommitDescriptor commit, CommitDescriptorIndex commitIndex)
			throws StorageException {
		ParentedCommitDescriptor storedCommit = parentedCommits.get(commit);
		if (storedCommit != null) {
			return storedCommit;
		}
		ParentedCommitDescriptor parentedCommit = null;
		// Descriptors that already carry their parents are cached as they are, without an index
		// lookup.
		if (commit instanceof ParentedCommitDescriptor) {
			parentedCommit = (ParentedCommitDescriptor) commit;
		} else {
			parentedCommit = commitIndex.getCommit(commit);
		}
		parentedCommits.put(commit, parentedCommit);
		return parentedCommit;
	}

	/**
	 * Returns the commit descriptor with the oldest timestamp of a collection
	 * of commit descriptors.
	 */
	private static CommitDescriptor oldest(Collection<? extends CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		return Collections.min(commits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	/**
	 * Returns all parented commit descriptors of a given branch from a
	 * timestamp up to another timestamp.
	 * <p>
	 * Note that getCommits always includes the parents for every commit.
	 */
	private static List<ParentedCommitDescriptor> getAllCommitsOnBranchFromTo(String branchName, long fromTimestamp,
			long toTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// An empty or inverted range yields nothing. For example, from 1000 to 1000 returns an
		// empty list.
		if (fromTimestamp >= toTimestamp) {
			return Collections.emptyList();
		}

		List<ParentedCommitDescriptor> allCommitsOnBranch = commitIndex
				.getCommits(commitIndex.getAllCommitsOnBranchBetween(new CommitDescriptor(branchName, fromTimestamp),
						new CommitDescriptor(branchName, toTimestamp)));

		// The commit exactly at the upper bound is looked up on its own and appended to the list
		// if it exists.
		ParentedCommitDescriptor toCommit = commitIndex.getCommit(new CommitDescriptor(branchName, toTimestamp));
		if (toCommit != null) {
			allCommitsOnBranch.add(toCommit);
		}
		return allCommitsOnBranch;
	}

	/**
	 * Returns all parent commits of a given commit that are not on the same
	 * branch.
	 */
	private static List<CommitDescriptor> getParentsOnOtherBranch(ParentedCommitDescriptor commit) {
		// Same-branch parents are excluded because the branch walk reaches them by timestamp.
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName().equals(commit.getBranchName()));
	}

	/**
	 * Translates the given commit descriptor into an actual commit descriptor
	 * and returns the parented commit descriptor for it. Throws a
	 * {@link BadRequestException} if the commit cannot be found.
	 */
	private static ParentedCommitDescriptor resolveCommitOrThrow(CommitDescriptor commit,
			CommitDescriptorIndex commitIndex) throws StorageException, BadRequestException {
		// The requested descriptor may not match a real commit, so the index's first actual commit
		// before it is used.
		Optional<CommitDescriptor> actualCommit = commitIndex.getFirstActualCommitBefore(commit, 0);
		if (!actualCommit.isPresent()) {
			throw new BadRequestException("Could not find actual commit for " + commit);
		}
		return commitIndex.getCommit(actualCommit.get());
	}

	/**
	 * Computes the merge parent information for the given source and target
	 * commit.
	 */
	private Optional<MergeParentInfo> computeMergeParentInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) {
		Map<CommitDescriptor, CommitDescriptor> ancestorsOfSource = new HashMap<>();
		ancestorsOfSource.put(sourceCommit, null);
		Set<CommitDescriptor> ancestorsOfTarget = new HashSet<>(Collections.singleton(targetCommit));

		// Each generation is ordered by timestamp. The source map links every ancestor to the
		// non-merge child it was reached from, and that child is null for the source itself.
		Map<CommitDescriptor, CommitDescriptor> ancestorGenerationSource = new TreeMap<>(
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		ancestorGenerationSource.put(sourceCommit, null);
		TreeSet<CommitDescriptor> ancestorGenerationTarget = new TreeSet<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		ancestorGenerationTarget.add(targetCommit);

		Pair<CommitDescriptor, Optional<CommitDescriptor>> mergeBase = null;

		// The walk continues after a merge base is found so that both ancestor sets are complete
		// for the difference taken below. It ends once neither side has cached parents left.
		while (!ancestorGenerationSource.isEmpty() || !ancestorGenerationTarget.isEmpty()) {
			ancestorGenerationSource = getCachedDirectParentsOf(ancestorGenerationSource);
			ancestorsOfSource.putAll(ancestorGenerationSource);
			ancestorGenerationTarget = getCachedDirectParentsOf(ancestorGenerationTarget);
			ancestorsOfTarget.addAll(ancestorGenerationTarget);

			// Once a merge base is fixed, later generations only extend the ancestor sets.
			if (mergeBase != null) {
				continue;
			}

			// Candidates are commits of the newest generation on one side that the other side has
			// already seen. The newest of them is the merge base.
			HashSet<CommitDescriptor> mergeBaseCandidatesFromSource = CollectionUtils
					.intersectionSet(ancestorGenerationSource.keySet(), ancestorsOfTarget);
			HashSet<CommitDescriptor> mergeBaseCandidatesFromTarget = CollectionUtils
					.intersectionSet(ancestorGenerationTarget, ancestorsOfSource.keySet());

			Optional<CommitDescriptor> mergeBaseCommit = getNewestCommit(mergeBaseCandidatesFromSource,
					mergeBaseCandidatesFromTarget);

			if (mergeBaseCommit.isPresent()) {
				// The recorded child is absent when the merge base is the source itself.
				mergeBase = new Pair<>(mergeBaseCommit.get(),
						Optional.ofNullable(ancestorsOfSource.get(mergeBaseCommit.get())));
			}
		}

		if (mergeBase != null) {
			// The commits reachable from the source but not from the target are the ones this
			// merge brings in.
			return Optional.of(new MergeParentInfo(mergeBase.getFirst(), mergeBase.getSecond(),
					getCachedParentedCommits(CollectionUtils.differenceSet(ancestorsOfSource.keySet(),
							ancestorsOfTarget))));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Returns the newest commit of the two provided collections of commits.
	 */
	private static Optional<CommitDescriptor> getNewestCommit(HashSet<CommitDescriptor> set1,
			HashSet<CommitDescriptor> set2) {
		Optional<CommitDescriptor> newestInSet1 = set1.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		Optional<CommitDescriptor> newestInSet2 = set2.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		if (!newestInSet1.isPresent()) {
			return newestInSet2;
		} else {
			if (!newestInSet2.isPresent()) {
				return newestInSet1;
			} else {
				// On equal timestamps the candidate from the source side wins.
				if (CommitDescriptor.BY_TIMESTAMP_COMPARATOR.compare(newestInSet1.get(), newestInSet2.get()) < 0) {
					return newestInSet2;
				} else {
					return newestInSet1;
				}
			}
		}
	}

	/**
	 * Returns the parented commit descriptors for the given collection of
	 * commit descriptors from the cache.
	 */
	private Set<ParentedCommitDescriptor> getCachedParentedCommits(HashSet<CommitDescriptor> shallowCommits) {
		Set<ParentedCommitDescriptor> fullCommits = new HashSet<>(shallowCommits.size());
		for (CommitDescriptor commit : shallowCommits) {
			ParentedCommitDescriptor fullCommit = parentedCommits.get(commit);
			// Every commit passed in must be in the cache; otherwise this assertion fails.
			CCSMAssert.isNotNull(fullCommit, "Cache failure for " + commit);
			fullCommits.add(fullCommit);
		}
		return fullCommits;
	}

	/**
	 * Returns all direct parents of a collection of commit descriptors
	 * optimized with the cache.
	 */
	private TreeSet<CommitDescriptor> getCachedDirectParentsOf(TreeSet<CommitDescriptor> ancestorGeneration) {
		TreeSet<CommitDescriptor> parents = new TreeSet<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		List<ParentedCommitDescriptor> fullCommits = CollectionUtils.map(ancestorGeneration, parentedCommits::get);
		for (ParentedCommitDescriptor commit : fullCommits) {
			// Parents outside the loaded history have no cache entry and are skipped, which ends
			// the walk there.
			if (commit == null) {
				continue;
			}
			parents.addAll(commit.getParentCommits());
		}
		return parents;
	}

	/**
	 * Returns all direct parents of a map of commit descriptors optimized with
	 * the cache. The values of the map are the previous commit descriptors
	 * (children).
	 */
	private SortedMap<CommitDescriptor, CommitDescriptor> getCachedDirectParentsOf(
			Map<CommitDescriptor, CommitDescriptor> ancestorGeneration) {
		SortedMap<CommitDescriptor, CommitDescriptor> parents = new TreeMap<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		List<ParentedCommitDescriptor> fullCommits = CollectionUtils.map(ancestorGeneration.keySet(),
				parentedCommits::get);
		for (ParentedCommitDescriptor commit : fullCommits) {
			if (commit == null) {
				continue;
			}
			for (CommitDescriptor parentedCommit : commit.getParentCommits()) {
				// A merge commit passes on the child it was reached from, while a non-merge commit
				// becomes the child itself. For example, if S has parent M and M merges A and B,
				// then M, A and B all map to S.
				if (commit.isMergeCommit()) {
					parents.put(parentedCommit, ancestorGeneration.get(commit));
				} else {
					parents.put(parentedCommit, commit);
				}
			}
		}
		return parents;
	}

	/** The merge parent information. */
	public static class MergeParentInfo {
		/** The merge base. */
		public final CommitDescriptor mergeBase;

		/**
		 * The oldest non merge commit in the source history that is a child of
		 * the merge base.
		 */
		public final Optional<CommitDescriptor> oldestNonMergeChildInSourceHistory;

		/** The new ancestors of the source commit compared to the target. */
		public final Set<ParentedCommitDescriptor> ancestorsOfSource;

		private MergeParentInfo(CommitDescriptor mergeBase,
				Optional<CommitDescriptor> oldestNonMergeParentOfSource, Set<ParentedCommitDescriptor> ancestorsOfSource) {
			this.mergeBase = mergeBase;
			this.oldestNonMergeChildInSourceHistory = oldestNonMergeParentOfSource;
			this.ancestorsOfSource = ancestorsOfSource;
		}
	}
}
