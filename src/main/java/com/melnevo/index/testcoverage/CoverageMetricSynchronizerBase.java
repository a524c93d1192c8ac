package com.melnevo.index.testcoverage;

import com.google.common.collect.Sets;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for processors, which load coverage information and volumes and write respective metrics to a metrics
 * index.
 */
public abstract class CoverageMetricSynchronizerBase extends ContentIndexInputProcessorBase {

	/** Index for output metrics. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write the metrics to.")
	public MetricsIndex metricsIndex;

	/** Index providing the external analysis partitions. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "r-index", description = "The index to read external analysis partitions from.")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** Source of the line coverage information. */
	private LineCoverageIndex lineCoverageIndex;

	/** Delta of line coverage information. */
	protected KeyDelta lineCoverageDelta;

	/** Input containing probe coverage data. */
	protected ProbeCoverageIndex probeCoverageIndex;

	/** Delta of probe coverage information. */
	private KeyDelta probeCoverageDelta;

	/***************************************************************************
	 * {@link SolmeRioParamDoc} Setter.
	 ***************************************************************************/

	/** Sets the line coverage input. */
	@ASolmeRioParameter(name = "line-coverage", description = "Connection to the line coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setLineCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") LineCoverageIndex lineCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta lineCoverageChanges) {
		this.lineCoverageIndex = lineCoverageIndex;
		lineCoverageDelta = lineCoverageChanges;
	}

	/** Sets the probe coverage input. */
	@ASolmeRioParameter(name = "probe-coverage", description = "Connection to the probe coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setProbeCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") ProbeCoverageIndex probeCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta probeCoverageChanges) {
		this.probeCoverageIndex = probeCoverageIndex;
		probeCoverageDelta = probeCoverageChanges;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Metrics of deleted files are removed in both partitions. Deleted paths get no new
		// values, because loadLineCoverageInfosWithCorrection skips files without content.
		removeDeletedMetrics();
		updateCoverageMetrics(contentDelta, lineCoverageDelta, probeCoverageDelta);

		return null;
	}

	/**
	 * Loads the changed line coverage information and stores them associated with their uniform paths. Note that we
	 * have to add a coverage info instance for each (changed or added) uniform path, because we have to correct the
	 * line coverage information based on the statements of each file respectively. This is necessary, because the data
	 * is merged from different partitions and not further corrected.
	 * 
	 * @return a pair list containing the coverage infos as values and the uniform paths as keys.
	 */
	protected PairList<String, LineCoverageInfo> getLineCoverageInfosToUpdate() throws StorageException {
		Set<String> keysToUpdate = getUniformPathsToUpdate(lineCoverageDelta);

		// This avoids index lookups when nothing changed.
		if (keysToUpdate.isEmpty()) {
			return new PairList<>();
		}

		return loadLineCoverageInfosWithCorrection(new ArrayList<>(keysToUpdate));
	}

	/** Returns all uniform paths that present files that need to be updated. */
	protected Set<String> getUniformPathsToUpdate(KeyDelta coverageDelta) {
		// Content changes are included because changed statements alter the corrected coverage
		// even when the coverage data is unchanged.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		// Coverage keys carry a partition, and splitKeys yields the uniform paths as values. The
		// same path from several partitions collapses into one set entry.
		keysToUpdate.addAll(PartitionIndexBase.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings()).getValues());
		// Paths whose coverage was deleted in some partition are recomputed from the remaining
		// partitions.
		keysToUpdate.addAll(PartitionIndexBase.splitKeys(coverageDelta.getDeletedKeysAsStrings()).getValues());
		return keysToUpdate;
	}

	/**
	 * Updates the coverage metrics for the given uniform paths (described by their deltas). This is to be implemented by
	 * the sub classes which want to trigger the computation and storing of coverage metrics.
	 */
	protected abstract void updateCoverageMetrics(KeyDelta contentChanges, KeyDelta lineCoverageChanges,
			KeyDelta probeCoverageChanges) throws SolmeRioException;

	/**
	 * Loads the changed line coverage information and stores them associated with their uniform paths. Note that we
	 * have to add a coverage info instance for each uniform path, because we have to correct the
	 * line coverage information based on the statements of each file respectively. This is necessary, because the data
	 * is merged from different partitions and not further corrected.
	 *
	 * @return a pair list containing the coverage infos as values and as keys the {@link String}s from
	 * 	{@code uniformPaths}.
	 */
	protected PairList<String, LineCoverageInfo> loadLineCoverageInfosWithCorrection(List<String> uniformPaths)
			throws StorageException {

		List<LineCoverageInfo> lineCoverageInfos = loadLineCoverageInfos(uniformPaths);
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);

		PairList<String, LineCoverageInfo> correctedLineCoverageInfos = new PairList<>();
		// elementInfos and lineCoverageInfos are index-aligned with uniformPaths. Paths skipped
		// here are absent from the result, so it can be shorter than the input.
		for (int i = 0; i < uniformPaths.size(); i++) {
			// do not consider deleted files
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			if (tokenElementInfo == null) {
				continue;
			}
			LineCoverageInfo lineCoverageInfo = lineCoverageInfos.get(i);
			List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
			// A file without uploaded coverage still gets an empty info, so its coverable lines
			// are computed. The flag keeps the Cpp coverable volume filter from emptying them.
			boolean lineCoverageInfoPresent = lineCoverageInfo != null;
			if (!lineCoverageInfoPresent) {
				lineCoverageInfo = new LineCoverageInfo(false);
			}
			correctLineCoverage(tokenElementInfo, lineCoverageInfo, entities, lineCoverageInfoPresent);
			correctedLineCoverageInfos.add(uniformPaths.get(i), lineCoverageInfo);
		}
		return correctedLineCoverageInfos;
	}

	/** Loads the line coverage infos for the given uniform paths. */
	private List<LineCoverageInfo> loadLineCoverageInfos(List<String> uniformPaths) throws StorageException {
		// Pre-filled with nulls so that index i matches uniformPaths.get(i) and set(i, ...) below
		// is valid. A null left at the end means no partition held line-accurate coverage for that
		// path.
		List<LineCoverageInfo> lineCoverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			lineCoverageInfos.add(null);
		}

		List<String> partitions = externalAnalysisPartitionIndex.getPartitions();
		Map<String, Map<String, LineCoverageInfo>> partitionCoverageInfos = lineCoverageIndex.getCoverageInfos(
				partitions, uniformPaths);

		// merge the line coverage information of all partitions, skipping
		// method-accurate coverage
		for (String partition : partitions) {
			for (int i = 0; i < uniformPaths.size(); ++i) {
				// This assumes the index returned a map for every requested partition. A missing
				// path in that map yields null and is skipped.
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(partition).get(uniformPaths.get(i));
				if (partitionCoverage == null || partitionCoverage.isMethodAccurate()) {
					continue;
				}
				// The first partition with data supplies the instance, and later partitions are
				// merged into that same object.
				if (lineCoverageInfos.get(i) == null) {
					lineCoverageInfos.set(i, partitionCoverage);
				} else {
					lineCoverageInfos.get(i).addAll(partitionCoverage);
				}
			}
		}
		return lineCoverageInfos;
	}

	/**
	 * Performs coverage volume related corrections on the given coverage info for the specified shallow entities.
	 *
	 * @param elementInfo
	 *            the element info
	 * @param coverageInfo
	 *            the coverage info
	 * @param entities
	 *            list of shallow entities
	 * @param coverageInfoPresent
	 *            defines whether a coverage info is contained
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, boolean coverageInfoPresent) {

		// Returning here leaves coverageInfo untouched. A fresh empty info then gets no coverable
		// lines at all.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			// we cannot correct elements if we do not have the corresponding parser available
			return;
		}

		Collection<ShallowEntity> coverableEntities = CoverableStatementUtils.filterNonCoverableStatements(
				ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
						EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE)));

		// This must run before the lines are derived, because the statements it adds contribute
		// coverable lines. For Python it also changes covered lines in coverageInfo.
		addLanguageDependentStatements(elementInfo, coverageInfo, entities, coverableEntities);

		Set<Integer> coverableLines = CoverableLineUtils
				.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities);

		if (elementInfo.getLanguage() == ELanguage.CPP) {
			coverableLines = filterCTCSkipLines(coverableLines, entities);
		}

		// Note: We check coverageInfoPresent, because we do not want to apply the coverable volume filter when no
		// coverage file is uploaded for Cpp.
		if (coverageInfoPresent
				&& CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			// This keeps only the lines that the coverage file itself reports as coverable.
			coverableLines.retainAll(coverageInfo.getAllCoverableLines());
		}

		coverageInfo.extendCoverageToStatements(coverableEntities);
		coverageInfo.setCoverableLines(coverableLines);
	}

	/**
	 * Adds statements from {@code entities} to the given {@code coverableEntities} which for some languages get skipped
	 * in the shallow parser.
	 */
	private static void addLanguageDependentStatements(TokenElementInfo elementInfo,
			LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, Collection<ShallowEntity> coverableEntities) {
		switch (elementInfo.getLanguage()) {
			case CPP:
				addCppConstructorsWithInitializerLists(entities, coverableEntities);
				break;
			case PYTHON:
				addCoverablePythonStatements(entities, coverableEntities);
				addPythonMultiLineStatements(entities, coverageInfo);
				break;
			default:
				break;
		}
	}

	/**
	 * Extends the coverage of the first line of Python statements spanning multiple lines to the following lines of
	 * the statement.
	 */
	private static void addPythonMultiLineStatements(List<ShallowEntity> entities,
			LineCoverageInfo coverageInfo) {
		// These are snapshots taken before the loop, so lines marked by this loop never count as
		// originally covered. Without them, a nested entity whose first line was just filled in
		// would spread coverage further.
		Set<Integer> fullyCoveredLines = new HashSet<>(coverageInfo.getFullyCoveredLines());
		Set<Integer> partialCoveredLines = new HashSet<>(coverageInfo.getPartiallyCoveredLines());
		for (ShallowEntity entity : ShallowEntityTraversalUtils.getAllEntities(entities)) {
			List<IToken> startTokens = entity.ownStartTokens();
			// Token line numbers are zero-based, while coverage lines are one-based. For example,
			// a start token on token line 4 maps to coverage line 5.
			int startLine = startTokens.get(0).getLineNumber() + 1;
			int endLine = CollectionUtils.getLast(startTokens).getLineNumber() + 1;

			if (fullyCoveredLines.contains(startLine)) {
				for (int i = startLine; i <= endLine; i++) {
					coverageInfo.addLineCoverage(i, ELineCoverage.FULLY_COVERED);
				}
			} else if (partialCoveredLines.contains(startLine)) {
				// Partial coverage stops one line short of the last start-token line. For a head
				// on lines 3 to 5 whose first line is partially covered, only lines 3 and 4 are
				// marked.
				for (int i = startLine; i <= endLine - 1; i++) {
					coverageInfo.addLineCoverage(i, ELineCoverage.PARTIALLY_COVERED);
				}
			}
		}
	}

	/**
	 * For Python some statements get skipped in the shallow parser which however should be part of the coverage
	 * computation. Therefore, they are added here.
	 */
	private static void addCoverablePythonStatements(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> metaStatements = ShallowEntityTraversalUtils
				.listEntitiesOfTypes(entities, EnumSet.of(EShallowEntityType.META, EShallowEntityType.TYPE));
		// Subtypes are matched by exact string. Both META and TYPE entities are checked against
		// this one set.
		Set<String> coverableSubtypes = Sets.newHashSet("import", "decorator", "from", "class");
		for (ShallowEntity metaStatement : metaStatements) {
			if (coverableSubtypes.contains(metaStatement.getSubtype())) {
				coverableEntities.add(metaStatement);
			}
		}
	}

	/**
	 * Adds C++ constructors with initializer lists to the coverable entities, so that the coverage metrics consider
	 * their head lines as coverable/covered.
	 */
	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			if ("constructor".equals(method.getSubtype())
					&& TokenStreamUtils.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) != -1) {
				coverableEntities.add(method);
			}
		}
	}

	/** Returns the shallow entities of the given element info that are to be used for line coverage correction. */
	private static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// Files under the Cpp coverable volume filter use the raw entities instead of the
		// processed ones.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
			return elementInfo.getRawShallowEntities();
		}
		return elementInfo.getShallowEntities();
	}

	/**
	 * Remove lines from the set of {@code coverableLines} which are contained in a block skipped by a CTC skip block
	 * pragma.
	 */
	private static Set<Integer> filterCTCSkipLines(Set<Integer> coverableLines,
			Collection<ShallowEntity> coverableEntities) {
		LineBasedCtcSkipPragmaFilter coverableLinesFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesFilter);
		coverableLines.removeAll(coverableLinesFilter.getLinesInCtcSkip());
		return coverableLines;
	}

	/** Removes all entries from the metrics index for the deleted keys of the content delta. */
	private void removeDeletedMetrics() throws StorageException {
		// This skips the index call when no file was deleted.
		if (contentDelta.getDeletedKeys().isEmpty()) {
			return;
		}

		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(),
				Arrays.asList(getCoverablePartitionName(), getCoveredPartitionName()));
	}

	/** Stores the specified line coverage metric values. */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData)
			throws StorageException {
		// Only coverableData is checked. When it is empty, nothing is written even if coveredData
		// has entries.
		if (coverableData.isEmpty()) {
			return;
		}

		metricsIndex.setValues(Arrays.asList(coverableData, coveredData),
				Arrays.asList(getCoverablePartitionName(), getCoveredPartitionName()));
	}

	/** Returns the name of the coverable partition. */
	protected abstract String getCoverablePartitionName();

	/** Returns the name of the covered lines partition. */
	protected abstract String getCoveredPartitionName();
}
