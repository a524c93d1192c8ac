/*
 * Pairs findings from an old and a new state by loading the token content of every element that
 * carries a finding and linking each new element to its old counterpart. performTracking fills the
 * oldElements and newElements maps, then links the elements through the history index, and only
 * after that hands off to the base class's tracking. The overridden cluster hooks do the pairing.
 * Element and qualified-name findings are matched by a key made of a location and the normalized
 * message. Text-region findings go through the matching strategies, which share the same two maps.
 * Merge tracking runs a fresh instance against one branch's old index and tolerates missing
 * content.
 */
package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ITrackingAlgorithm} implementation that is based on the actual content
 * of the element a finding is reported on.
 */
@ASolmeRioProcessor(description = "A findings tracking algorithm based on the content of the tracked elements.")
public class ContentBasedTrackingAlgorithm extends TrackingAlgorithmBase {

	/** Mapping of old uniform path to content of that parallel element. */
	private final Map<String, TrackedElement> oldElements = new HashMap<>();

	/** Mapping of uniform path to content of that element. */
	private final Map<String, TrackedElement> newElements = new HashMap<>();

	private final TokenElementIndex newContentIndex;
	private final TokenElementIndex oldContentIndex;
	/**
	 * Per-branch old content indexes; performMergeTracking picks one of them by branchIndex.
	 */
	private final List<TokenElementIndex> oldContentIndexes;
	private final CommitDescriptor commit;
	private final ElementHistoryIndex historyIndex;
	/**
	 * Strategies run in list order for every text-region cluster; each holds references to this
	 * instance's element maps.
	 */
	private final List<TrackedFindingContextMatchingStrategyBase> matchingStrategies = new ArrayList<>();
	private final ISolmeRioLogger logger;
	private final IProfilingMonitor profilingMonitor;

	public ContentBasedTrackingAlgorithm(CommitDescriptor commit, TokenElementIndex newContentIndex,
			TokenElementIndex oldContentIndex, List<TokenElementIndex> oldContentIndexes,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ISolmeRioLogger logger) {
		// The default strategy order is diff-based, exact, external findings, then approximate.
		this(commit, newContentIndex, oldContentIndex, oldContentIndexes, historyIndex, profilingMonitor, logger,
				DiffBasedMatchingStrategy::new, ExactMatchingStrategy::new, ExternalFindingsMatchingStrategy::new,
				ApproximateMatchingStrategy::new);
	}

	@SafeVarargs
	private ContentBasedTrackingAlgorithm(CommitDescriptor commit, TokenElementIndex newContentIndex,
			TokenElementIndex oldContentIndex, List<TokenElementIndex> oldContentIndexes,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ISolmeRioLogger logger,
			ITrackingStrategyFactory... trackingStrategyFactories) {
		this.commit = commit;
		this.newContentIndex = newContentIndex;
		this.oldContentIndex = oldContentIndex;
		this.oldContentIndexes = oldContentIndexes;
		this.historyIndex = historyIndex;
		this.profilingMonitor = profilingMonitor;
		this.logger = logger;

		// The maps handed over here are still empty; they are filled later by loadElements, so
		// strategies must read them at matching time, not in their constructors.
		for (ITrackingStrategyFactory trackingStrategyFactory : trackingStrategyFactories) {
			matchingStrategies.add(trackingStrategyFactory.create(oldElements, newElements, logger));
		}
	}

	@Override
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp) throws SolmeRioException {
		return performTracking(oldFindings, newFindings, newTimestamp, false);
	}

	/**
	 * Loads element content so that findings can be tracked.
	 *
	 * @param continueOnMissingFileContent if true, we will just ignore findings on elements without content
	 */
	private PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp, boolean continueOnMissingFileContent)
			throws SolmeRioException {
		if (newFindings.isEmpty() || oldFindings.isEmpty()) {
			// this is only relevant if we can actually track anything. no findings
			// -> no tracking
			return new PairList<>();
		}

		// Both maps must be filled before mapElements, which looks up new paths and then old ones.
		// The maps are never cleared, so repeated calls on one instance accumulate entries.
		loadElements(oldFindings, oldContentIndex, oldElements, continueOnMissingFileContent);
		loadElements(newFindings, newContentIndex, newElements, continueOnMissingFileContent);

		mapElements();

		return super.performTracking(oldFindings, newFindings, newTimestamp);
	}

	/**
	 * Loads element content info for relevant elements.
	 */
	private static void loadElements(Collection<TrackedFinding> findings, TokenElementIndex contentIndex,
			Map<String, TrackedElement> elementsMap, boolean continueOnMissingFileContent) throws StorageException {
		// Paths are deduplicated so each is fetched once; the loop treats result i as the value
		// for unifiedPaths.get(i).
		List<String> unifiedPaths = findings.stream()
				.map(finding -> finding.getLocation().getUniformPath())
				.distinct()
				.collect(Collectors.toList());

		List<TokenElementInfo> elementInfos = contentIndex.getValues(unifiedPaths);

		for (int i = 0; i < elementInfos.size(); i++) {
			TokenElementInfo elementInfo = elementInfos.get(i);
			if (elementInfo == null) {
				if (!continueOnMissingFileContent) {
					// A missing entry aborts the whole tracking unless missing content is
					// tolerated. In that case the path gets no TrackedElement, and the hooks later
					// skip its findings.
					throw new StorageException("No old content found for " + unifiedPaths.get(i) + " but still had "
							+ "findings in partition " + determinePartition(findings, unifiedPaths.get(i))
							+ "! Most likely this is a block configuration error (missing delete).");
				}
			} else {
				String uniformPath = elementInfo.getUniformPath();
				// Keyed by the path the stored info reports, which is the key later lookups by
				// finding location use.
				elementsMap.put(uniformPath,
						new TrackedElement(uniformPath, TrackedUnitUtils.splitElementIntoUnits(elementInfo)));
			}
		}
	}

	/**
	 * Used only for the error message; takes the partition of the first finding on that path and
	 * falls back to "unknown".
	 */
	private static String determinePartition(Collection<TrackedFinding> findings, String uniformPath) {
		for (TrackedFinding finding : findings) {
			if (uniformPath.equals(finding.getLocation().getUniformPath())) {
				return finding.getFindingIndexPartition();
			}
		}
		return "unknown";
	}

	/**
	 * Setup connections between old and new elements.
	 */
	private void mapElements() throws StorageException {
		mapElements(oldElements, newElements);
	}

	private void mapElements(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements)
			throws StorageException {
		List<String> newUniformPaths = new ArrayList<>(newElements.keySet());
		// Entries are read by the same index as newUniformPaths.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(newUniformPaths, true);
		for (int i = 0; i < newUniformPaths.size(); i++) {
			String uniformPath = newUniformPaths.get(i);
			ElementHistoryEntry historyEntry = historyEntries.get(i);

			// Another uniform path can be contained inside entry if there was a rename.
			String oldUniformPath = uniformPath;

			// Only a change made in this very commit is interpreted; otherwise the old path is
			// assumed to be unchanged. Example: if this commit renamed a/X.java to b/X.java, the
			// entry for b/X.java is ORIGIN_CHANGE with origin a/X.java, so b/X.java is linked to
			// the old a/X.java.
			if (historyEntry.getTimestamp() == commit.getTimestamp()) {
				switch (historyEntry.getChangeType()) {
				case EDIT:
					// nothing to do
					break;
				case ADD:
					break;
				case ORIGIN_CHANGE:
					// This means an element was renamed. We set oldUniformPath accordingly.
					oldUniformPath = historyEntry.getOriginPath();
					break;
				default:
					// A new element that has content is not expected to carry a delete at this
					// commit.
					CCSMAssert.fail("Delete or unknown change type encountered!");
				}
			}

			TrackedElement oldElement = oldElements.get(oldUniformPath);
			// if we already have a peer, do not try to find a closer solution
			if (oldElement != null && oldElement.getPeerElement() == null) {
				newElements.get(uniformPath).setPeerElement(oldElement);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performClusteredTrackingForElementLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// Old findings with equal keys overwrite each other, so only the last one with a given
		// path and message can be matched.
		Map<String, TrackedFinding> oldMap = new HashMap<>();
		for (TrackedFinding finding : oldCluster) {
			oldMap.put(getElementLocationMappingKey(
					finding.getLocation().getUniformPath(), finding), finding);
		}

		for (TrackedFinding newFinding : newCluster) {
			TrackedElement newElement = newElements.get(newFinding.getLocation().getUniformPath());
			// Added files and elements without loaded content have no peer, so their findings stay
			// untracked.
			if (newElement == null || newElement.getPeerElement() == null) {
				// no peer -> no tracking
				continue;
			}

			// The old key is built from the peer's path so findings survive renames; remove makes
			// each old finding match at most once. Example: old "a/X.java::msg" matches a new
			// finding with message msg on b/X.java after the rename above.
			TrackedFinding oldFinding = oldMap.remove(
					getElementLocationMappingKey(newElement.getPeerElement().getUniformPath(), newFinding));
			if (oldFinding != null) {
				trackingResult.add(oldFinding, newFinding);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performClusteredTrackingForQualifiedNameLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// Keyed by the qualified name instead of the path, so no element peer is needed and
		// renames of the containing file do not matter.
		Map<String, TrackedFinding> oldMap = new HashMap<>();
		for (TrackedFinding finding : oldCluster) {
			oldMap.put(getQualifiedNameLocationMappingKey(finding), finding);
		}

		for (TrackedFinding newFinding : newCluster) {
			TrackedFinding oldFinding = oldMap.remove(getQualifiedNameLocationMappingKey(newFinding));
			if (oldFinding != null) {
				trackingResult.add(oldFinding, newFinding);
			}
		}
	}

	private static String getElementLocationMappingKey(String oldUniformPath, TrackedFinding finding) {
		return oldUniformPath + getNormalizedMessageSuffix(finding);
	}

	private static String getNormalizedMessageSuffix(TrackedFinding finding) {
		return "::" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	private static String getQualifiedNameLocationMappingKey(TrackedFinding finding) {
		// Fails the assertion if a finding in this cluster has a location that is not a
		// QualifiedNameLocation.
		return CCSMAssert.checkedCast(finding.getLocation(),
				QualifiedNameLocation.class).getLocation() + getNormalizedMessageSuffix(finding);
	}

	@Override
	protected void performClusteredTrackingForTextRegionLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// Identity-based sets, so findings that are equal but distinct objects stay separate.
		// Findings without loaded content or with zero units are dropped.
		Set<TrackedFindingWithContext> oldFindingContext = augmentWithContext(oldCluster, oldElements);
		Set<TrackedFindingWithContext> newFindingContext = augmentWithContext(newCluster, newElements);

		for (TrackedFindingContextMatchingStrategyBase matchingStrategy : matchingStrategies) {
			// Checked on every pass because strategies may remove matched findings from these
			// sets. Once either side is empty, the remaining strategies are skipped.
			if (!(oldFindingContext.isEmpty() || newFindingContext.isEmpty())) {
				profilingMonitor.startProfiling(matchingStrategy.getClass().getSimpleName());
				matchingStrategy.performMatching(oldFindingContext, newFindingContext, trackingResult);
				profilingMonitor.stopProfiling(matchingStrategy.getClass().getSimpleName());
			}
		}
	}

	private static Set<TrackedFindingWithContext> augmentWithContext(List<TrackedFinding> findings,
			Map<String, TrackedElement> elementsMap) {
		Set<TrackedFindingWithContext> result = new IdentityHashSet<>();

		for (TrackedFinding finding : findings) {
			TrackedElement element = elementsMap.get(finding.getLocation().getUniformPath());
			if (element == null || element.getUnits().isEmpty()) {
				// no element present or no units -> we cannot do anything with this finding
				continue;
			}

			result.add(new TrackedFindingWithContext(finding, element));
		}
		return result;
	}

	@Override
	public PairList<TrackedFinding, TrackedFinding> performMergeTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp, int branchIndex) throws SolmeRioException {
		// branchIndex must be a valid position in oldContentIndexes.
		CCSMAssert.isTrue(oldContentIndexes.size() > branchIndex, "Received invalid branch index");

		// Merge tracking does not use the ApproximateMatchingStrategy
		ContentBasedTrackingAlgorithm contentBasedTrackingAlgorithm =
				new ContentBasedTrackingAlgorithm(commit, newContentIndex, oldContentIndexes.get(branchIndex),
						oldContentIndexes, historyIndex, profilingMonitor, logger,
						DiffBasedMatchingStrategy::new, ExactMatchingStrategy::new, ExternalFindingsMatchingStrategy::new);
		// A fresh instance keeps its own element maps and peer links apart from this one's;
		// passing true skips elements that have no content instead of failing.
		return contentBasedTrackingAlgorithm.performTracking(oldFindings, newFindings, newTimestamp, true);
	}

	/**
	 * Its signature matches the strategy constructors, so they can be passed as constructor
	 * references.
	 */
	@FunctionalInterface
	private interface ITrackingStrategyFactory {
		/** Create instance of a {@link TrackedFindingContextMatchingStrategyBase}. */
		TrackedFindingContextMatchingStrategyBase create(Map<String, TrackedElement> oldElements,
				Map<String, TrackedElement> newElements, ILogger logger);
	}

}
