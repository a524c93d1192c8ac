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

/**
 * A class resolving the merge parent commit of two branches, using only
 * local information stored in a {@link CommitDescriptorIndex}.
 */
public class MergeBaseResolver {

	/** One week look-back used when advancing the source tree. */
	static final long BACKOFF_TIMESPAN = 1000 * 60 * 60 * 24 * 7;

	/**
	 * All relevant known commits from both branches.
	 */
	private final HashMap<CommitDescriptor, ParentedCommitDescriptor> parentedCommits = new HashMap<>();

	/**
	 * Create (and throw away) an instance for a single resolution step.
	 */
	private MergeBaseResolver() {
	}

	/**
	 * Scan for the most recent commit that is part of both branches that
	 * contain the given commits.
	 */
	public static Optional<MergeParentInfo> computeMergeParentInfo(CommitDescriptor inputSourceCommit,
			CommitDescriptor inputTargetCommit, CommitDescriptorIndex commitIndex)
					throws StorageException, BadRequestException {

		ParentedCommitDescriptor sourceCommit = resolveCommitOrThrow(inputSourceCommit, commitIndex);
		ParentedCommitDescriptor targetCommit = resolveCommitOrThrow(inputTargetCommit, commitIndex);

		// Each call uses a fresh instance, since the commit cache holds data for only one pair of
		// commits.
		MergeBaseResolver resolverInstance = new MergeBaseResolver();
		resolverInstance.loadRelevantCommits(sourceCommit, targetCommit, commitIndex);

		return resolverInstance.computeMergeParentInfo(sourceCommit, targetCommit);
	}

	/**
	 * Starting at the given commits, load parent commits into the cache until
	 * both commits' progress is cut off by the look-ahead limit.
	 * <p>
	 * This grows the map {@link #parentedCommits}.
	 */
	private void loadRelevantCommits(ParentedCommitDescriptor sourceCommit, ParentedCommitDescriptor targetCommit,
			CommitDescriptorIndex commitIndex) throws StorageException {

		// Both start commits are cached up front, because the ancestor walk only reads from the
		// cache.
		parentedCommits.put(sourceCommit, sourceCommit);
		parentedCommits.put(targetCommit, targetCommit);

		/*
		 * Trees via parents: All commits "from" a node "up to" points in time.
		 */
		Set<CommitDescriptor> sourceTree = new HashSet<>();
		Set<CommitDescriptor> targetTree = new HashSet<>();

		/*
		 * Frontier: Immediate parents of the tree that contains one or multiple
		 * nodes that are at the times when that tree is known to be complete.
		 */
		Set<CommitDescriptor> sourceTreeFrontier = new HashSet<>(Collections.singleton(sourceCommit));
		Set<CommitDescriptor> targetTreeFrontier = new HashSet<>(Collections.singleton(targetCommit));

		while (!sourceTreeFrontier.isEmpty()) {
			// The source side stops one week before the oldest target frontier commit, e.g. a
			// target frontier at T gives a break at T - 604,800,000 ms. With an empty target
			// frontier, the oldest is null and the break becomes negative, which advanceTree
			// clamps to 0, so the source history is walked to its start.
			sourceTreeFrontier = advanceTree(sourceTreeFrontier, sourceTree,
					getTimestampOrZeroIfNull(oldest(targetTreeFrontier)) - BACKOFF_TIMESPAN,
					commitIndex);
			// When the source side is exhausted, the target side is not advanced any further.
			if (sourceTreeFrontier.isEmpty()) {
				break;
			}
			// The target side only goes to 1 ms before the oldest source frontier commit, so after
			// this step both frontiers have passed each other in time.
			targetTreeFrontier = advanceTree(targetTreeFrontier, targetTree,
					getTimestampOrZeroIfNull(oldest(sourceTreeFrontier)) - 1, commitIndex);

			// At this point, the frontiers of both chains
			// have passed each other in time.

			sourceTreeFrontier.removeAll(targetTreeFrontier);
			// Commits the target side has already reached are shared history, so the source side
			// does not walk them again. Once every source frontier commit is dropped this way, the
			// loop ends.
			sourceTreeFrontier.removeAll(targetTree);
		}
	}

	/**
	 * An empty frontier has no oldest commit, which is mapped to 0 here.
	 */
	private static long getTimestampOrZeroIfNull(CommitDescriptor commit) {
		if (commit != null) {
			return commit.getTimestamp();
		}
		return 0L;
	}

	/**
	 * Advance the frontier given by frontierNodes, while:
	 * <ul>
	 * <li>Adding all commits covered in the move to treeNodes.</li>
	 * <li>Stopping the advance for a single commit when reaching a
	 * breakTimestamp.</li>
	 * </ul>
	 *
	 * @return A set of all nodes that use breakTimestamp as the oldest
	 *         timestamp.
	 */
	private Set<CommitDescriptor> advanceTree(Set<CommitDescriptor> frontierNodes, Set<CommitDescriptor> treeNodes,
			long breakTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {

		// A negative break (an empty frontier minus the backoff) is clamped to 0 for the range
		// query.
		if (breakTimestamp < 0) {
			breakTimestamp = 0;
		}

		HashSet<CommitDescriptor> newFrontier = new HashSet<>();

		Deque<CommitDescriptor> worklist = new ArrayDeque<>(frontierNodes);
		while (!worklist.isEmpty()) {
			CommitDescriptor frontierNode = worklist.poll();
			// Commits reached twice, e.g. through both parents of a merge, are expanded only once.
			if (treeNodes.contains(frontierNode)) {
				continue;
			}
			treeNodes.add(frontierNode);
			Set<CommitDescriptor> newWorklistItems = advanceFrontierNode(frontierNode, breakTimestamp, newFrontier,
					treeNodes, commitIndex);
			worklist.addAll(newWorklistItems);
		}

		return newFrontier;
	}

	private Set<CommitDescriptor> advanceFrontierNode(CommitDescriptor frontierNode, long breakTimestamp,
			HashSet<CommitDescriptor> newFrontier, Set<CommitDescriptor> treeNodes,
			CommitDescriptorIndex commitIndex) throws StorageException {

		// Parents on other branches are not covered by the per-branch time-range query below, so
		// they are walked fully within this same step via the worklist.
		Set<CommitDescriptor> newWorklistItems = new HashSet<>(
				getParentsOnOtherBranch(cacheParentedCommit(frontierNode, commitIndex)));

		// The end is the frontier timestamp minus 1, so the frontier commit itself is not returned
		// again.
		List<ParentedCommitDescriptor> commitsInTimeframe = getAllCommitsOnBranchFromTo(
				frontierNode.getBranchName(), breakTimestamp,
				frontierNode.getTimestamp() - 1, commitIndex);

		if (!commitsInTimeframe.isEmpty()) {
			// The oldest commit found is kept out of treeNodes and becomes the new frontier.
			// Otherwise the visited check in advanceTree would skip it on the next advance.
			CommitDescriptor oldestInTimeframe = oldest(commitsInTimeframe);
			for (ParentedCommitDescriptor commitOnBranch : commitsInTimeframe) {
				cacheParentedCommit(commitOnBranch, commitIndex);

				newWorklistItems.addAll(getParentsOnOtherBranch(commitOnBranch));

				/*
				 * We want the last (oldest) commit on this branch to be part of
				 * the new frontier, so it's the one time we don't add the new
				 * commit immediately to the current tree.
				 *
				 * Instead, we add these commits in the next step by starting at
				 * the frontier.
				 */
				if (commitOnBranch != oldestInTimeframe) {
					treeNodes.add(commitOnBranch);
				} else {
					newFrontier.add(oldestInTimeframe);
				}
			}
		} else {
			// Nothing lies in the window, so the walk moves to the next older commit on the branch
			// to keep the frontier from stalling. That commit becomes the frontier even if it is
			// older than breakTimestamp.
			Optional<CommitDescriptor> nextParent = commitIndex.getFirstActualCommitBefore(new CommitDescriptor(
					frontierNode.getBranchName(), frontierNode.getTimestamp() - 1), 0);
			if (nextParent.isPresent()) {
				newFrontier.add(nextParent.get());
				newWorklistItems.addAll(getParentsOnOtherBranch(cacheParentedCommit(nextParent.get(), commitIndex)));
			}
		}

		return newWorklistItems;
	}

	/**
	 * Save the given commit to the cache and return it.
	 */
	private ParentedCommitDescriptor cacheParentedCommit(CommitDescriptor commit, CommitDescriptorIndex commitIndex)
			throws StorageException {
		ParentedCommitDescriptor storedCommit = parentedCommits.get(commit);
		if (storedCommit != null) {
			return storedCommit;
		}

		ParentedCommitDescriptor parentedCommit = null;
		// An already parented descriptor is cached as is, without an index lookup.
		if (commit instanceof ParentedCommitDescriptor) {
			parentedCommit = ((ParentedCommitDescriptor) commit);
		} else {
			parentedCommit = commitIndex.getCommit(commit);
		}
		parentedCommits.put(commit, parentedCommit);
		return parentedCommit;
	}

	/**
	 * Return the oldest commit in a given set, as per
	 * {@link CommitDescriptor#BY_TIMESTAMP_COMPARATOR}, or null if the set is
	 * empty.
	 */
	private static CommitDescriptor oldest(Collection<? extends CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		return Collections.min(commits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	/**
	 * Return a list of all commits on the given branch in the given time frame,
	 * including the commit at the end timestamp if there is one.
	 */
	private static List<ParentedCommitDescriptor> getAllCommitsOnBranchFromTo(String branchName, long fromTimestamp,
			long toTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// An empty or inverted range gives no commits, e.g. when the frontier is at most 1 ms
		// after the break timestamp.
		if (fromTimestamp >= toTimestamp) {
			return Collections.emptyList();
		}
		List<ParentedCommitDescriptor> allCommitsOnBranch = commitIndex.getCommits(
				commitIndex.getAllCommitsOnBranchBetween(
						new CommitDescriptor(branchName, fromTimestamp),
						new CommitDescriptor(branchName, toTimestamp)));

		ParentedCommitDescriptor toCommit = commitIndex.getCommit(new CommitDescriptor(branchName, toTimestamp));
		if (toCommit != null) {
			allCommitsOnBranch.add(toCommit);
		}

		return allCommitsOnBranch;
	}

	/**
	 * Parents on the same branch are left out, because the time-range queries on that branch reach
	 * them.
	 */
	private static List<CommitDescriptor> getParentsOnOtherBranch(ParentedCommitDescriptor commit) {
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName().equals(commit.getBranchName()));
	}

	private static ParentedCommitDescriptor resolveCommitOrThrow(CommitDescriptor commit,
			CommitDescriptorIndex commitIndex) throws StorageException, BadRequestException {
		// The given descriptor need not be an actual commit, so it is mapped to one found in the
		// index. If there is none, the request is rejected.
		Optional<CommitDescriptor> actualCommit = commitIndex.getFirstActualCommitBefore(commit, 0);
		if (!actualCommit.isPresent()) {
			throw new BadRequestException("Could not find actual commit for " + commit);
		}
		return commitIndex.getCommit(actualCommit.get());
	}

	/**
	 * Walks up the cached ancestors of both commits generation by generation
	 * until no commits are left to track, remembering the first common
	 * ancestor found together with the source-side child it was reached from.
	 */
	private Optional<MergeParentInfo> computeMergeParentInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) {

		// Each value is the nearest non-merge source-side child through which the key was reached.
		// It is null for the source commit itself.
		Map<CommitDescriptor, CommitDescriptor> ancestorsOfSource = new HashMap<>();
		ancestorsOfSource.put(sourceCommit, null);
		Set<CommitDescriptor> ancestorsOfTarget = new HashSet<>(Collections.singleton(targetCommit));

		Map<CommitDescriptor, CommitDescriptor> ancestorGenerationSource = new TreeMap<>(
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		ancestorGenerationSource.put(sourceCommit, null);
		TreeSet<CommitDescriptor> ancestorGenerationTarget = new TreeSet<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		ancestorGenerationTarget.add(targetCommit);

		Pair<CommitDescriptor, Optional<CommitDescriptor>> mergeBase = null;

		// The walk ends when both generations are empty, which happens at root commits or at
		// parents that were never cached.
		while (!ancestorGenerationSource.isEmpty() || !ancestorGenerationTarget.isEmpty()) {
			ancestorGenerationSource = getCachedDirectParentsOf(ancestorGenerationSource);

			ancestorsOfSource.putAll(ancestorGenerationSource);

			ancestorGenerationTarget = getCachedDirectParentsOf(ancestorGenerationTarget);
			ancestorsOfTarget.addAll(ancestorGenerationTarget);

			// Once the merge base is known, walking continues only to complete both ancestor sets
			// used for the result.
			if (mergeBase != null) {
				continue;
			}

			// Both directions are checked, because each side may reach a common commit in a
			// different generation.
			HashSet<CommitDescriptor> mergeBaseCandidatesFromSource = CollectionUtils
					.intersectionSet(ancestorGenerationSource.keySet(), ancestorsOfTarget);
			HashSet<CommitDescriptor> mergeBaseCandidatesFromTarget = CollectionUtils
					.intersectionSet(ancestorGenerationTarget, ancestorsOfSource.keySet());
			Optional<CommitDescriptor> mergeBaseCommit = getNewestCommit(mergeBaseCandidatesFromSource,
					mergeBaseCandidatesFromTarget);
			if (mergeBaseCommit.isPresent()) {
				// The second element is empty when the merge base was reached directly from the
				// source commit.
				mergeBase = new Pair<>(mergeBaseCommit.get(),
						Optional.ofNullable(ancestorsOfSource.get(mergeBaseCommit.get())));
			}
		}

		return createMergeParentInfo(mergeBase, ancestorsOfSource, ancestorsOfTarget);
	}

	/**
	 * Augment the given (potentially null) Pair with additional information
	 * and wrap it into a proper {@link MergeParentInfo} object.
	 */
	private Optional<MergeParentInfo> createMergeParentInfo(
			Pair<CommitDescriptor, Optional<CommitDescriptor>> rawMergeBase,
			Map<CommitDescriptor, CommitDescriptor> ancestorsOfSource, Set<CommitDescriptor> ancestorsOfTarget) {

		// No common ancestor was found among the cached commits.
		if (rawMergeBase == null) {
			return Optional.empty();
		}

		Optional<CommitDescriptor> oldestNonMergeParentOfSource = rawMergeBase.getSecond();
		Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget = getCachedParentedCommits(
				CollectionUtils.differenceSet(ancestorsOfSource.keySet(), ancestorsOfTarget));
		if (ancestorsOfSourceButNotOfTarget.isEmpty()) {
			Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory = oldestNonMergeParentOfSource
					.map(nonMergeParent -> ancestorsOfSourceButNotOfTarget.stream()
							.filter(nonMergeParent::equals)
							.findAny()
							.get());
			return Optional.of(new MergeParentInfo(rawMergeBase.getFirst(), oldestNonMergeChildInSourceHistory,
					ancestorsOfSourceButNotOfTarget));
		}

		// The merge base is the newest parent of the source-only commits that
		// is not itself a source-only commit
		CommitDescriptor mergeBase = CollectionUtils
				.unionSetAll(
						CollectionUtils.map(ancestorsOfSourceButNotOfTarget, ParentedCommitDescriptor::getParentCommits))
				.stream().filter(commit -> !ancestorsOfSourceButNotOfTarget.contains(commit))
				.max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();

		// The merge base used from here on is recomputed from the source-only commits, not taken
		// from the raw pair.
		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = computeNonMergeChildrenOfCommit(mergeBase,
				ancestorsOfSourceButNotOfTarget);

		Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory = nonMergeChildrenInSourceHistory
				.stream()
				.min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		return Optional
				.of(new MergeParentInfo(mergeBase, oldestNonMergeChildInSourceHistory, ancestorsOfSourceButNotOfTarget));
	}

	/**
	 * Compute all commits in the given source ancestors that are no merge
	 * commits and descend from the given spawnCommit, looking through merge
	 * commits in between.
	 */
	private static Set<ParentedCommitDescriptor> computeNonMergeChildrenOfCommit(CommitDescriptor spawnCommit,
			Set<ParentedCommitDescriptor> ancestorsOfSource) {
		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = new HashSet<>();

		Deque<ParentedCommitDescriptor> childrenOfMergeBase = new ArrayDeque<>(
				CollectionUtils.filter(ancestorsOfSource, commit -> commit.getParentCommits().contains(spawnCommit)));
		while (!childrenOfMergeBase.isEmpty()) {
			ParentedCommitDescriptor current = childrenOfMergeBase.pop();
			// Merge commits are looked through: their children are searched instead, and the merge
			// commit itself is never collected.
			if (current.isMergeCommit()) {
				List<ParentedCommitDescriptor> childrenOfCurrent = CollectionUtils.filter(ancestorsOfSource,
						commit -> commit.getParentCommits().contains(current));
				childrenOfMergeBase.addAll(childrenOfCurrent);
			} else {
				nonMergeChildrenInSourceHistory.add(current);
			}
		}
		return nonMergeChildrenInSourceHistory;
	}

	/**
	 * Return the most recent commit from the combination of all given commits.
	 */
	private static Optional<CommitDescriptor> getNewestCommit(HashSet<CommitDescriptor> set1,
			HashSet<CommitDescriptor> set2) {
		Optional<CommitDescriptor> newestInSet1 = set1.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		Optional<CommitDescriptor> newestInSet2 = set2.stream().max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		if (!newestInSet1.isPresent()) {
			return newestInSet2;
		}
		if (!newestInSet2.isPresent()) {
			return newestInSet1;
		}
		// On equal timestamps, the candidate from set1 (the source side) is returned.
		if (CommitDescriptor.BY_TIMESTAMP_COMPARATOR.compare(newestInSet1.get(), newestInSet2.get()) < 0) {
			return newestInSet2;
		}

		// Both are present and the newest of set 1 is not older.
		return newestInSet1;
	}

	/**
	 * Return the associated {@link ParentedCommitDescriptor} for the given commits from the map that was filled
	 * during the walk-up phase.
	 * <p>
	 * Throws if the commits could not be resolved.
	 */
	private Set<ParentedCommitDescriptor> getCachedParentedCommits(
			HashSet<CommitDescriptor> shallowCommits) {
		Set<ParentedCommitDescriptor> fullCommits = new HashSet<>(shallowCommits.size());
		for (CommitDescriptor commit : shallowCommits) {
			ParentedCommitDescriptor fullCommit = parentedCommits.get(commit);
			// An uncached commit fails the assertion rather than being left out of the result.
			CCSMAssert.isNotNull(fullCommit, "Cache failure for " + commit);
			fullCommits.add(fullCommit);
		}
		return fullCommits;
	}

	private TreeSet<CommitDescriptor> getCachedDirectParentsOf(TreeSet<CommitDescriptor> ancestorGeneration) {
		TreeSet<CommitDescriptor> parents = new TreeSet<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		List<ParentedCommitDescriptor> fullCommits = CollectionUtils.map(ancestorGeneration, parentedCommits::get);
		for (ParentedCommitDescriptor commit : fullCommits) {
			// Commits missing from the cache are skipped. This is what ends the walk at the edge
			// of what loadRelevantCommits loaded.
			if (commit == null) {
				continue;
			}
			parents.addAll(commit.getParentCommits());
		}
		return parents;
	}

	private SortedMap<CommitDescriptor, CommitDescriptor> getCachedDirectParentsOf(
			Map<CommitDescriptor, CommitDescriptor> ancestorGeneration) {
		SortedMap<CommitDescriptor, CommitDescriptor> parents = new TreeMap<>(
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		List<ParentedCommitDescriptor> fullCommits = CollectionUtils.map(ancestorGeneration.keySet(),
				parentedCommits::get);

		for (ParentedCommitDescriptor commit : fullCommits) {
			if (commit == null) {
				continue;
			}

			for (CommitDescriptor parentedCommit : commit.getParentCommits()) {
				// A merge commit passes on the child it inherited, so the value always stays a
				// non-merge commit. A non-merge commit becomes the child for its own parents.
				if (commit.isMergeCommit()) {
					parents.put(parentedCommit, ancestorGeneration.get(commit));
				} else {
					parents.put(parentedCommit, commit);
				}
			}
		}
		return parents;
	}

	/** Result object containing info about the merge commit. */
	public static class MergeParentInfo {
		public final CommitDescriptor mergeBase;
		public final Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory;
		public final Set<ParentedCommitDescriptor> ancestorsOfSource;

		/**
		 * Create a result object with the given merge base commit and the oldest
		 * non-merge child in the source's history. Additionally, all ancestors of the source
		 * commit that are not also ancestors of the target commit are tracked for
		 * further analysis by the caller.
		 */
		private MergeParentInfo(CommitDescriptor mergeBase,
				Optional<ParentedCommitDescriptor> oldestNonMergeParentOfSource,
				Set<ParentedCommitDescriptor> ancestorsOfSource) {
			this.mergeBase = mergeBase;
			this.oldestNonMergeChildInSourceHistory = oldestNonMergeParentOfSource;
			this.ancestorsOfSource = ancestorsOfSource;
		}
	}

}
