/*
 * Regroups parsed external analysis results, stored per report name, into an index keyed by the
 * code path each result refers to, recomputing only the paths that the report delta and the file
 * content delta touch. Both setters must have filled the input fields before process() runs.
 * process() drops entries for deleted files, gathers the paths to recompute, loads and filters
 * their stored results and moves their locations to the new file text, then appends the infos of
 * added or changed reports. Finally each path is either written back or removed from the result
 * index.
 */
package com.melnevo.index.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

@ASolmeRioProcessor(description = "Sorts analysis results by code path.")
public class AnalysisReportSorter extends SolmeRioProcessorBase {

	/** The index of parsed analysis results */
	private ParsedReportIndex parsedReportIndex;

	/** The previous index of parsed analysis results */
	private ParsedReportIndex previousParsedReportIndex;

	/** The delta for the parsed results */
	private KeyDelta parsedReportDelta;

	/** The index for the file contents */
	private TokenElementIndex contentIndex;

	/** The previous index for the file contents */
	private TokenElementIndex previousContentIndex;

	/** The delta for the file contents */
	private KeyDelta contentDelta;

	/** The resulting index sorted by code path */
	@ASolmeRioFieldParameter(parameter = "parsed-report-by-path", attribute = "rw-index")
	public ReportResultByCodePathIndex reportResultByCodePathIndex;

	/** Sets the index containing parsed analysis results */
	@ASolmeRioParameter(name = "parsed-report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setParsedReportContent(@ASolmeRioAttribute(name = "r-index") ParsedReportIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") ParsedReportIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.parsedReportIndex = index;
		this.previousParsedReportIndex = previousIndex;
		this.parsedReportDelta = delta;
	}

	/** Sets the index containing the contents of the files */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(@ASolmeRioAttribute(name = "r-index") TokenElementIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") TokenElementIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.contentIndex = index;
		this.previousContentIndex = previousIndex;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {

		// Results of deleted files are removed outright, since there is no text left to attach
		// them to.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			reportResultByCodePathIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}

		// Changed files are recomputed even when no report changed, because their stored locations
		// must follow the new text.
		Set<String> elementsToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		List<String> addedOrChangedReportNames = parsedReportDelta.getAddedOrChangedKeysAsStrings();
		List<ExternalAnalysisImportInfos> changedReportValues = parsedReportIndex.getValues(addedOrChangedReportNames);
		Set<String> affectedReportPaths = CollectionUtils.unionSet(addedOrChangedReportNames,
				parsedReportDelta.getDeletedKeysAsStrings());
		insertPathsFromInfos(changedReportValues, elementsToUpdate);
		// Paths from the previous values of added, changed and deleted reports are included too,
		// so a path that a report no longer mentions still gets its old infos filtered out.
		insertPathsFromInfos(previousParsedReportIndex.getValues(new ArrayList<>(affectedReportPaths)),
				elementsToUpdate);

		// Removing deleted files here keeps the write in persistResults from bringing back entries
		// that were removed above.
		elementsToUpdate.removeAll(contentDelta.getDeletedKeysAsStrings());
		List<String> elementsToUpdateList = new ArrayList<>(elementsToUpdate);
		// Each path maps to its position in the list, which is also its position in
		// resultsByCodePath, so an info can be appended to the right container.
		Map<String, Integer> codePathToIndex = new HashMap<>();
		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			codePathToIndex.put(elementsToUpdateList.get(i), i);
		}

		List<ExternalAnalysisImportInfos> resultsByCodePath = filterAndAdjustInfos(elementsToUpdateList,
				affectedReportPaths);
		// Entry i of changedReportValues is taken to be the value of the report named at entry i
		// of addedOrChangedReportNames.
		for (int i = 0; i < addedOrChangedReportNames.size(); ++i) {
			for (ExternalAnalysisImportInfo<?> info : changedReportValues.get(i).getInfos()) {
				String codePath = info.getUniformPath();
				// The uniform path is overwritten with the report name, so stored infos record
				// which report they came from, and the filter in filterAndAdjustInfos tests that
				// name.
				info.setUniformPath(addedOrChangedReportNames.get(i));
				Integer index = codePathToIndex.get(codePath);
				// The index is null only for a path dropped as a deleted file, e.g. a report
				// naming a file removed in this commit; that info is discarded.
				if (index != null) {
					resultsByCodePath.get(index).addInfo(info);
				}
			}
		}

		persistResults(elementsToUpdateList, resultsByCodePath);

		return null;
	}

	/**
	 * Retrieves the parsed reports and the contents of the files and filter the
	 * resulting information
	 */
	private List<ExternalAnalysisImportInfos> filterAndAdjustInfos(List<String> elementsToUpdateList,
			Set<String> changedReportPaths) throws StorageException {
		List<ExternalAnalysisImportInfos> resultsByCodePath = reportResultByCodePathIndex.getValues(elementsToUpdateList);
		List<TokenElementInfo> currentCode = contentIndex.getValues(elementsToUpdateList);
		List<TokenElementInfo> previousCode = previousContentIndex.getValues(elementsToUpdateList);

		for (int i = 0; i < elementsToUpdateList.size(); i++) {

			ExternalAnalysisImportInfos infos = resultsByCodePath.get(i);

			// A path with no stored results gets an empty container, which the appending loop in
			// process() can fill and which needs no location adjustment.
			if (infos == null) {
				resultsByCodePath.set(i, new ExternalAnalysisImportInfos());
				continue;
			}

			// Stored infos carry their report name as uniform path, so this filter compares report
			// names with the added, changed or deleted reports.
			infos.filterInfos(info -> changedReportPaths.contains(info.getUniformPath()));

			// Adjustment needs both versions of the text; a newly added file, for example, has no
			// previous content.
			if (currentCode.get(i) == null || previousCode.get(i) == null) {
				continue;
			}

			// The adjuster maps locations from the previous to the current text, and both coverage
			// lines and finding locations are moved with it.
			LocationAdjuster adjuster = new LocationAdjuster(previousCode.get(i).getText(),
					currentCode.get(i).getText());
			infos.filterByType(ExternalAnalysisImportInfoLineCoverage.class)
					.forEach(info -> info.adjustCoverage(adjuster, getLogger()));
			infos.filterByType(ExternalAnalysisImportInfoFindings.class)
					.forEach(info -> info.adjustFindings(adjuster));
		}
		return resultsByCodePath;
	}

	/**
	 * Retrieves the all paths from the report infos and inserts them into the
	 * {@code elementsToUpdate}.
	 *
	 *
	 * @param reportValues
	 *            the reports from which to retrieve the paths
	 * @param elementsToUpdate
	 *            the set in which the paths will be added
	 */
	private static void insertPathsFromInfos(List<ExternalAnalysisImportInfos> reportValues,
			Set<String> elementsToUpdate) {
		// A null entry stands for a report without a stored value and contributes no paths.
		for (ExternalAnalysisImportInfos infos : reportValues) {
			if (infos == null) {
				continue;
			}

			for (ExternalAnalysisImportInfo<?> info : infos.getInfos()) {
				elementsToUpdate.add(info.getUniformPath());
			}
		}
	}

	/**
	 * Filters the resulting information and updates the index accordingly
	 */
	private void persistResults(List<String> elementsToUpdateList,
			List<ExternalAnalysisImportInfos> resultsByCodePath) throws StorageException {
		PairList<String, ExternalAnalysisImportInfos> newValues = new PairList<>();
		List<String> toDelete = new ArrayList<>();
		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			// A path left with no infos is deleted rather than stored empty, so the index holds
			// only paths that some report still covers.
			if (resultsByCodePath.get(i).getInfos().isEmpty()) {
				toDelete.add(elementsToUpdateList.get(i));
			} else {
				newValues.add(elementsToUpdateList.get(i), resultsByCodePath.get(i));
			}
		}
		// Each index call is made only when it has keys to write or remove.
		if (!newValues.isEmpty()) {
			reportResultByCodePathIndex.setValues(newValues);
		}
		if (!toDelete.isEmpty()) {
			reportResultByCodePathIndex.removeValues(toDelete);
		}
	}
}
