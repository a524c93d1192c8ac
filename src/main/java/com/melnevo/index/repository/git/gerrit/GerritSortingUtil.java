package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * Orders commits by the numeric last segment of their Gerrit refs, falling back to commit time.
 */
public class GerritSortingUtil {

	/**
	 * Compare the two commits based on their Gerrit {@linkplain Ref}s and their
	 * sequence numbers. If the sequence numbers are ambiguous (there are different
	 * order of them) then let's switch to the default time based order.
	 */
	public static int compareNodesBySequenceNumber(CommitGraphNode node1, CommitGraphNode node2,
			Map<AnyObjectId, Set<Ref>> peeledObjectsToRefMap, ILogger logger) {
		// Commits without refs get null here; getChangeSetNames turns null into an empty set,
		// which leads to the timestamp fallback.
		Set<Ref> refs1 = peeledObjectsToRefMap.get(node1.getCommitId());
		Set<Ref> refs2 = peeledObjectsToRefMap.get(node2.getCommitId());

		Set<String> changeSetNamesInRef1 = getChangeSetNames(refs1);
		Set<String> changeSetNamesInRef2 = getChangeSetNames(refs2);

		// Only change-set names present in both commits are compared
		HashSet<String> changeSetNamesInBothRefs = CollectionUtils.intersectionSet(changeSetNamesInRef1,
				changeSetNamesInRef2);

		// A new checker is created for each comparison because the checker keeps state between its
		// steps.
		Optional<Integer> consistentSorting = findConsistentSorting(refs1, refs2, changeSetNamesInBothRefs, logger);
		if (consistentSorting.isPresent()) {
			return consistentSorting.get();
		}

		// Also logged when the commits simply share no change set name, not only on conflicting
		// numbers.
		logger.warn("Falling back to timestamp comparison mode");
		return compareByTimestamp(node1, node2);
	}

	private static Optional<Integer> findConsistentSorting(Set<Ref> refs1, Set<Ref> refs2,
			HashSet<String> changeSetNamesInBothRefs, ILogger logger) {
		return new GerritSortingConsistencyChecker(logger).findConsistentSorting(refs1, refs2,
				changeSetNamesInBothRefs);
	}

	private static Set<String> getChangeSetNames(Set<Ref> refs) {
		if (CollectionUtils.isNullOrEmpty(refs)) {
			return Collections.emptySet();
		}
		return refs.stream().map(Ref::getName)
				.map(changeName -> StringUtils.removeLastPart(changeName, '/'))
				.collect(Collectors.toSet());
	}

	private static int compareByTimestamp(CommitGraphNode first, CommitGraphNode second) {
		// Ascending: the older commit sorts first.
		return Long.compare(first.getCommitTimestamp(), second.getCommitTimestamp());
	}
}
