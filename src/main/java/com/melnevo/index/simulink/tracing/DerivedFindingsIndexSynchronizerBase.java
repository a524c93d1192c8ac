package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for synchronizers that derive findings from tracked findings based on
 * traced elements that have changed.
 */
public abstract class DerivedFindingsIndexSynchronizerBase extends SolmeRioProcessorBase {

	/** Origin partition property key in derived finding (target) */
	static final String ORIGIN_PARTITION_PROPERTY = "origin-partition";

	/*
	 * Added, changed and deleted sources are handled the same: all derived findings originating from a touched
	 * source are removed, then new derived findings are inserted with the latest tracked finding information.
	 */

	private FindingsIndex findingsIndex;
	private KeyDelta findingsKeyDelta;

	private KeyDelta contentDelta;
	private TokenElementIndex contentIndex;
	private TokenElementIndex previousContentIndex;

	/** Elements in the target index that are affected by changes. */
	private final Set<String> affectedTargetElements = new HashSet<>();

	/**
	 * Sources whose derived findings are recalculated, i.e the sources that are provided in the findings index
	 * delta as added, changed or deleted (disregarding individual finding deltas).
	 *
	 * Contains uniform path with partition as key.
	 */
	private final Set<String> affectedSourceElementAndPartitions = new HashSet<>();

	/**
	 * Collects all derived findings that are added in this run, per target element.
	 *
	 * We iterate by file when adding findings, but we write them all at once as
	 * {@link #determineTargetElementPaths(TokenElementInfo)} is allowed to return target elements in
	 * arbitrary other files. Thus, we collect all derived findings and then write the derived findings index all at
	 * once (in {@link #updateDerivedFindingsIndex()}).
	 */
	private final ListMap<String, IndexFinding> derivedFindingsByTarget = new ListMap<>();

	/** Findings schema index */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", optional = false, description = "The findings schema index.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** Derived findings index. */
	@ASolmeRioFieldParameter(parameter = "derived-findings", attribute = "rw-index", optional = false, description = "The index for derived findings.")
	public DerivedFindingsIndex derivedFindingsIndex;

	/** Setter for content. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index.")
	public void setContentIndex(@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta contentDelta,
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index at previous revision.") TokenElementIndex previousContentIndex) {
		this.contentDelta = contentDelta;
		this.contentIndex = contentIndex;
		this.previousContentIndex = previousContentIndex;
	}

	/** Setter for findings. */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the tracked finding information.")
	public void setTrackedFindingsIndex(@ASolmeRioAttribute(name = "r-index", description = "The index.") FindingsIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.findingsKeyDelta = delta;
		this.findingsIndex = index;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Deletions run first because they fill affectedSourceElementAndPartitions and
		// affectedTargetElements. Both are read later when old derived findings are discarded and
		// targets rewritten.
		handleDeletions();

		// Findings keys carry a partition. splitKeys groups the uniform paths by partition, and a
		// path may appear under several partitions.
		ListMap<String, String> partionAndUniformPaths = PartitionedIndexBase
				.splitKeys(findingsKeyDelta.getAddedOrChangedKeysAsStrings());
		// The set removes paths changed in more than one partition, so each source is derived
		// once. The list's order then fixes the order of contents.
		List<String> allSourceUniformPaths = filterApplicablePaths(new HashSet<>(partionAndUniformPaths.getValues()));

		// first gather all affected target elements, then derive findings
		// (so the elements that should be computed already exist)
		List<TokenElementInfo> contents = contentIndex.getValues(allSourceUniformPaths, true);
		for (TokenElementInfo sourceElement : contents) {
			// All targets must be collected before any finding is derived, because
			// reportDerivedFinding asserts its target was already advertised as affected.
			affectedTargetElements.addAll(determineTargetElementPaths(sourceElement));
		}
		Map<String, ListMap<String, IndexFinding>> sourcePathToFindings = buildSourceToFindingsMap(partionAndUniformPaths);

		for (int i = 0; i < allSourceUniformPaths.size(); i++) {
			String sourcePath = allSourceUniformPaths.get(i);
			// Every path here passed the same filter inside some partition in
			// buildSourceToFindingsMap, so the map always has an entry for it.
			deriveFindings(contents.get(i), sourcePathToFindings.get(sourcePath));
		}

		updateDerivedFindingsIndex();
		return null;
	}

	/**
	 * Builds a map of uniform path to ListMap of partition to list of findings. This is used to look up all relevant
	 * findings for a given path in any partition (as that they should be derived to target locations).
	 */
	private Map<String, ListMap<String, IndexFinding>> buildSourceToFindingsMap(ListMap<String, String> partionAndUniformPaths)
			throws StorageException {
		Map<String, ListMap<String, IndexFinding>> sourcePathToFindings = new HashMap<>();

		for (String partition : partionAndUniformPaths.getKeys()) {
			List<String> uniformPaths = filterApplicablePaths(partionAndUniformPaths.getCollection(partition));
			if (uniformPaths.isEmpty()) {
				continue;
			}
			// Marks this source and partition so that its previously derived findings are dropped
			// in isDiscardedFinding.
			affectedSourceElementAndPartitions
					.addAll(CollectionUtils.map(uniformPaths, path -> makePathWithPartitionKey(path, partition)));

			// The returned list is aligned by index with uniformPaths.
			List<ArrayList<IndexFinding>> findings = findingsIndex.getFindings(partition, uniformPaths);
			for (int i = 0; i < uniformPaths.size(); i++) {
				// A path changed in several partitions gathers the findings of each partition
				// under that partition's key.
				sourcePathToFindings.computeIfAbsent(uniformPaths.get(i), x -> new ListMap<String, IndexFinding>())
						.addAll(partition, findings.get(i));
			}
		}
		return sourcePathToFindings;
	}

	private void handleDeletions() throws StorageException {
		// Derived findings stored on deleted content elements in this synchronizer's own partition
		// are removed directly.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			derivedFindingsIndex.removeFindings(getPartition(), contentDelta.getDeletedKeysAsStrings());
		}

		ListMap<String, String> partionAndUniformPaths = PartitionedIndexBase
				.splitKeys(findingsKeyDelta.getDeletedKeysAsStrings());
		for (String partition : partionAndUniformPaths.getKeys()) {
			// Deleted sources are marked as affected so that findings derived from them on other
			// targets are dropped.
			affectedSourceElementAndPartitions.addAll(CollectionUtils
					.filterAndMap(partionAndUniformPaths.getCollection(partition), this::isPotentialSourceFile,
							path -> makePathWithPartitionKey(path, partition)));
		}

		List<String> deletedUniformPaths = filterApplicablePaths(new HashSet<>(partionAndUniformPaths.getValues()));
		// Deleted sources are read from the previous index, since their targets can only be
		// determined from the old content. Paths without old content add no targets.
		List<TokenElementInfo> oldContents = previousContentIndex.getValues(deletedUniformPaths);
		for (int i = 0; i < deletedUniformPaths.size(); i++) {
			if (oldContents.get(i) != null) {
				affectedTargetElements.addAll(determineTargetElementPaths(oldContents.get(i)));
			}
		}
	}

	/**
	 * For example, path "a/b.m" and partition "p1" give "a/b.m#-#p1".
	 */
	private static final String makePathWithPartitionKey(String uniformPath, String partition) {
		// combines uniform path and partition into a single key, separated by "#-#"
		return uniformPath + "#-#" + partition;
	}

	/** Applies the various filters for the list of paths. */
	private List<String> filterApplicablePaths(Collection<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, this::isPotentialSourceFile);
	}

	/**
	 * Rebuilds the derived findings index based on the collected updates, changes and deletions from the individual
	 * findings and source elements indices.
	 */
	private void updateDerivedFindingsIndex() throws StorageException {
		// Only affected targets are rewritten. Derived findings on every other target stay
		// untouched.
		List<String> targetElementPaths = new ArrayList<>(affectedTargetElements);

		List<ArrayList<IndexFinding>> existingFindings = derivedFindingsIndex.getFindings(getPartition(), targetElementPaths);
		PairList<String, ArrayList<IndexFinding>> outputFindings = new PairList<>();
		for (int i = 0; i < targetElementPaths.size(); i++) {
			ArrayList<IndexFinding> findings = existingFindings.get(i);
			// A target without stored findings starts with an empty list.
			if (findings == null) {
				findings = new ArrayList<>();
			}
			// Findings from sources being recalculated are dropped, and findings from unaffected
			// sources are kept.
			findings.removeIf(this::isDiscardedFinding);

			// Add the new derived findings for this target element
			List<IndexFinding> addedFindings = derivedFindingsByTarget
					.getCollection(targetElementPaths.get(i));
			if (!CollectionUtils.isNullOrEmpty(addedFindings)) {
				findings.addAll(addedFindings);
			}

			// sorted to get a deterministic order
			Collections.sort(findings, Comparator.comparing(DetachedFinding::toString));

			outputFindings.add(targetElementPaths.get(i), findings);
		}
		// Targets whose findings were all discarded are written with an empty list, which replaces
		// their old findings.
		derivedFindingsIndex.setFindings(getPartition(), outputFindings, findingsSchemaIndex.getFindingsSchema());
	}

	/** Check if this finding is discarded because we re-calculate its source. */
	private boolean isDiscardedFinding(IndexFinding finding) {
		Object originPartition = finding.getProperties().get(ORIGIN_PARTITION_PROPERTY);
		// Without a sibling location or a string origin partition the source cannot be identified,
		// so such findings are always discarded.
		if (finding.getSiblingLocations().isEmpty() || !(originPartition instanceof String)) {
			return true;
		}

		// For all sources that are affected, we forget *all* derived findings.
		String sourcePath = finding.getSiblingLocations().get(finding.getSiblingLocations().size() - 1).getUniformPath();
		// This key has the same form as the ones built in buildSourceToFindingsMap and
		// handleDeletions.
		String checkKey = makePathWithPartitionKey(sourcePath, (String) originPartition);
		return affectedSourceElementAndPartitions.contains(checkKey);
	}

	/** Creates findings for the given token element info and the list of already tracked findings */
	protected abstract void deriveFindings(TokenElementInfo tokenElement, ListMap<String, IndexFinding> sourceFindings)
			throws StorageException;

	/**
	 * Reports a finding which is derived from a finding for the given source element at the given target location. The
	 * given finding is reused as the basis of the reported finding with the message prefixed to indicate generated
	 * code and with the primary location being set to the given location. The original location is added to the
	 * siblings.
	 *
	 * The reported findings are collected until all files are processed.
	 */
	protected void reportDerivedFinding(IndexFinding originalFinding, ElementLocation targetLocation, String originPartition) {
		// ensure that all reported targets are actually marked as "will be recalculated"
		CCSMAssert.isTrue(affectedTargetElements.contains(targetLocation.getUniformPath()),
				"May not derive finding to location " + targetLocation + " which was not advertised as affected target!");

		IndexFinding derivedFinding = new IndexFinding(originalFinding);
		derivedFinding.setMessage("Generated code has: " + originalFinding.getMessage());
		derivedFinding.setLocation(targetLocation);
		derivedFinding.addSiblingLocation(originalFinding.getLocation());
		// The origin partition is what later lets isDiscardedFinding match this finding against
		// recalculated sources.
		derivedFinding.setProperty(ORIGIN_PARTITION_PROPERTY, originPartition);

		// Findings are only collected here and written in updateDerivedFindingsIndex, because
		// targets may lie in files other than the one being processed.
		derivedFindingsByTarget.add(targetLocation.getUniformPath(), derivedFinding);
	}

	/** Returns the list of representative elements that should be re-analyzed for the given element */
	protected abstract List<String> determineTargetElementPaths(TokenElementInfo sourceElement) throws StorageException;

	/**
	 * Checks if finding for this file is included in the input findings index.
	 */
	protected abstract boolean isPotentialSourceFile(String uniformPath);

	/** Returns the QIS partition in which the derived findings are stored */
	protected abstract String getPartition();

}
