/*
 * Computes per-file coverage metrics from merged external line coverage and writes them into two
 * partitions of a metrics index: one for the coverable amount and one for the covered amount. The
 * framework must call setCoverageIndexAndDelta before process, because process and
 * loadCoverageInfos read the coverage index and its delta. process first drops metrics for deleted
 * content. It then gathers every path touched by the content delta or the coverage delta and hands
 * them to the subclass's updateCoverageMetrics. Subclasses typically call
 * loadCoverageInfosWithCorrection to get merged, line-corrected coverage and storeData to write
 * both partitions under the names they supply.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineProcessor;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementProcessor;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeProcessorBase;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for coverage metric synchronizer. */
public abstract class CoverageMetricSynchronizerBase extends ContentIndexInputProcessorBase {

	/** Metrics index to write the metrics to. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write the metrics to.")
	public MetricsIndex metricsIndex;

	/** Connection to the partitions of external coverage imports. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "r-index", description = "The index to read external analysis partitions from.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** Line coverage index. */
	private LineCoverageIndex coverageIndex;

	/** The coverage delta. */
	private KeyDelta coverageDelta;

	/** Connection to the line coverage data. */
	@ASolmeRioParameter(name = "line-coverage", description = "Connection to the line coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") LineCoverageIndex coverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta coverageChanges) {
		// Both values are kept together because the coverage delta describes changes to exactly
		// this index; the parameter is declared with exactly one occurrence.
		this.coverageIndex = coverageIndex;
		this.coverageDelta = coverageChanges;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Deletion runs first, so removed files lose both their coverable and covered entries
		// before fresh values are written.
		removeDeletedMetrics();

		// Coverage keys are partitioned, so splitKeys yields the uniform paths behind them; the
		// HashSet merges a path seen in several sources, e.g. "a.c" changed in content and in one
		// coverage partition becomes one entry.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		keysToUpdate.addAll(
				PartitionedIndexBase.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings()).getValues()); 
		// Paths whose coverage was deleted from a partition are recomputed rather than removed,
		// since the remaining partitions may still cover them.
		keysToUpdate.addAll(PartitionedIndexBase.splitKeys(coverageDelta.getDeletedKeysAsStrings()).getValues()); 

		// The subclass is not called when nothing changed.
		if (!keysToUpdate.isEmpty()) {
			updateCoverageMetrics(new ArrayList<>(keysToUpdate));
		}

		return null;
	}

	/** Writes the coverage metrics. */
	protected abstract void updateCoverageMetrics(List<String> uniformPaths) throws StorageException;

	/**
	 * Loads the coverage data from the index and for every file applies a correction based on the corresponding code
	 * file.
	 * <p>
	 * This makes it easier to write metrics that require knowing the coverable lines.
	 */
	protected PairList<String, LineCoverageInfo> loadCoverageInfosWithCorrection(List<String> uniformPaths)
			throws StorageException {
		// Both lists are index-aligned with uniformPaths, so position i of each refers to the same
		// path.
		List<LineCoverageInfo> coverageInfos = loadCoverageInfos(uniformPaths);

		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);

		PairList<String, LineCoverageInfo> correctedCoverageInfos = new PairList<>();

		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			// Paths without a content entry are dropped, so the result can be shorter than the
			// input; each pair therefore carries its own path.
			if (tokenElementInfo != null) {
				LineCoverageInfo coverageInfo = coverageInfos.get(i);

				List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);

				// A file without coverage still gets an empty info, so its coverable lines are
				// counted; the flag stops correctLineCoverage from intersecting with this empty
				// set, which would leave no coverable lines.
				boolean coverageInfoPresent = coverageInfo != null;
				if (!coverageInfoPresent) {
					coverageInfo = new LineCoverageInfo();
				}

				correctLineCoverage(tokenElementInfo, coverageInfo, entities, coverageInfoPresent);
				correctedCoverageInfos.add(uniformPaths.get(i), coverageInfo);
			}
		}
		return correctedCoverageInfos;
	}

	/** Loads the coverage data from the index. */
	private List<LineCoverageInfo> loadCoverageInfos(List<String> uniformPaths) throws StorageException {
		// Pre-filling with null keeps the list aligned with uniformPaths and lets set(i) work; a
		// slot stays null when no partition has usable coverage.
		List<LineCoverageInfo> coverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			coverageInfos.add(null);
		}

		List<String> partitions = externalAnalysisPartitionIndex.getPartitions();

		// The first usable entry for a path is placed directly, and entries from later partitions
		// are merged into it with addAll.
		for (String partition : partitions) {
			List<LineCoverageInfo> partitionCoverageInfos = coverageIndex.getCoverageInfos(partition, uniformPaths);

			for (int i = 0; i < uniformPaths.size(); i++) {
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(i);
				if (partitionCoverage != null) {
					boolean methodCoverageAccurate = partitionCoverage.isMethodAccurate();
					// Entries flagged as method-accurate are skipped entirely, in every partition.
					if (!methodCoverageAccurate) {
						if (coverageInfos.get(i) == null) {
							coverageInfos.set(i, partitionCoverage);
						} else {
							coverageInfos.get(i).addAll(partitionCoverage);
						}
					}
				}
			}
		}

		return coverageInfos;
	}

	/**
	 * Considers the tokens and the coverable lines contained in the shallow entities.
	 * <p>
	 * If the line coverage infos do not contain real coverage data (the coverageInfoPresent parameter is false), they
	 * will not be used to limit the set of coverable lines.
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, boolean coverageInfoPresent) {
		// For languages the shallow parser does not support, the coverage info is left unchanged.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		// The coverable lines are derived from statement entities, after filtering out the
		// statements that the processor treats as non-coverable.
		Collection<ShallowEntity> coverableEntities = CoverableStatementProcessor
				.filterNonCoverableStatements(ShallowEntityTraversalUtils.listEntitiesOfType(entities,
						EShallowEntityType.STATEMENT));
		// C++ constructors with an initializer list are added as coverable entities, so their
		// lines can count as coverable.
		if (elementInfo.getLanguage().equals(ELanguage.CPP)) {
			addCppConstructorsWithInitializerLists(entities, coverableEntities);
		}

		Set<Integer> coverableLines = CoverableLineProcessor.determineLinesFromEntities(elementInfo.getLanguage(),
				coverableEntities);
		if (elementInfo.getLanguage() == ELanguage.CPP) {
			coverableLines = filterCTCSkipLines(coverableLines, entities);
		}

		// Only with real coverage data, and only for paths that use the coverable-volume filter,
		// the parsed lines are narrowed to those the coverage reports as coverable, e.g. parsed
		// {3,4,7} and reported {4,7,9} give {4,7}.
		if (coverageInfoPresent && CoverableVolumeProcessorBase.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			coverableLines.retainAll(coverageInfo.getAllCoverableLines());
		}

		// This replaces whatever coverable lines the info held with the computed set.
		coverageInfo.setCoverableLines(coverableLines);
	}

	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if ("constructor".equals(method.getSubtype())) {
				// A colon among the method's own start tokens marks the initializer list;
				// firstTokenOfType returns -1 when no colon is present.
				if (TokenStreamUtils.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) != -1) {
					coverableEntities.add(method);
				}
			}
		}
	}

	private static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// Paths that use the coverable-volume filter are corrected using the raw shallow entities;
		// all other paths use the regular entity list.
		if(CoverableVolumeProcessorBase.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			return elementInfo.getRawShallowEntities();
		}
		return elementInfo.getShallowEntities();
	}

	/** Remove lines in CTC skip region from coverable lines */
	private static Set<Integer> filterCTCSkipLines(Set<Integer> coverableLines,
			Collection<ShallowEntity> coverableEntities) {
		// The filter is run as a selector over the entities and records the lines inside CTC skip
		// regions. The caller passes all entities here, not only the coverable ones, and the given
		// set is modified in place and returned.
		LineBasedCtcSkipPragmaFilter coverableLinesFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities,
				coverableLinesFilter);
		coverableLines.removeAll(coverableLinesFilter.getLinesInCtcSkip());
		return coverableLines;
	}

	/** Make sure that deleted metrics are actually removed. */
	private void removeDeletedMetrics() throws StorageException {
		// Deleted paths are removed from both the coverable and the covered partition.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(),
					Arrays.asList(getCoverablePartitionName(), getCoveredPartitionName()));
		}
	}

	/** Stores the coverage metric data to the backend. */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData)
			throws StorageException {
		// The data lists and partition names are paired by position: the coverable data goes to
		// the coverable partition and the covered data to the covered partition.
		metricsIndex.setValues(Arrays.asList(coverableData, coveredData),
				Arrays.asList(getCoverablePartitionName(), getCoveredPartitionName()));
	}

	/** Returns the coverable partition name. */
	protected abstract String getCoverablePartitionName();

	/** Returns the covered partition name. */
	protected abstract String getCoveredPartitionName();

}
