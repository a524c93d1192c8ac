package com.melnevo.index.report;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes parsed report results into the findings, coverage, process and issue indexes, keyed by
 * the delta of the report-result index.
 */
@ASolmeRioProcessor(description = "Persists infos from external analysis results to actual result indexes.")
public class AnalysisReportPersister extends SolmeRioProcessorBase {

	/** Name of the partition into which results are stored. */
	private static final String PARTITION = AnalysisReportPersister.class.getSimpleName();

	/** Index used for accessing the report result delta. */
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/** Key delta of the report result index. */
	private KeyDelta reportResultByCodePathDelta;

	/**
	 * The commit that the report whose results are currently persisted belongs
	 * to.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** the index to store condensed findings in. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** The schema index of the service. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to synchronize the findings to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** the index to store coverage infos in. */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex coverageIndex;

	/** The issue index of the service. */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index")
	public IssueIndex issueIndex;

	/** The issue history index of the service. */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index", description = "The issue history index.")
	public IssueHistoryIndex issueHistoryIndex;

	/** The index for keeping process artifact contents. */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/** the index to store process metrics in. */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;

	/** the index to store external result partition update timestamps. */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** Sets the parsed-report-by-path parameter. */
	@ASolmeRioParameter(name = "parsed-report-by-path", minOccurrences = 1, maxOccurrences = 1)
	public void setReportResultByCodePathIndex(
			@ASolmeRioAttribute(name = "r-index") ReportResultByCodePathIndex index,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.reportResultByCodePathIndex = index;
		this.reportResultByCodePathDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> changedCodePaths = new ArrayList<>();
		List<String> changedProcessPaths = new ArrayList<>();
		// The "-csv-issues-" key goes into neither list. Issues are handled on their own below.
		splitPaths(reportResultByCodePathDelta.getAddedOrChangedKeysAsStrings(), changedCodePaths, changedProcessPaths);

		handleChangedCode(changedCodePaths);
		handleChangedProcessArtifacts(changedProcessPaths);
		// Issues are read directly from the index rather than from the delta, so this step runs on
		// every call whenever an issues entry exists.
		handleChangedIssues();
		handleDeletions();

		// The partition timestamp is updated on every run, even when no path changed.
		partitionLastUpdateIndex.setValue(PARTITION, commit.getTimestamp());

		return null;
	}

	/**
	 * Persists the issues contained in the {@link ReportResultByCodePathIndex}
	 * to the issue and issue history indexes, including issues that were closed
	 * since the previous upload.
	 */
	private void handleChangedIssues() throws StorageException {
		// If no issues were uploaded, there is nothing to do.
		ExternalAnalysisImportInfos infos = reportResultByCodePathIndex.getValue("-csv-issues-");
		if (infos == null) {
			return;
		}
		persistIssues(infos);
	}

	/**
	 * Persists the issues of the given infos to the issue and issue history indexes, including issues that were
	 * closed since the previous upload.
	 */
	public void persistIssues(ExternalAnalysisImportInfos infos) throws StorageException {
		List<MelnevoIssue> issues = new ArrayList<>();
		for (ExternalAnalysisImportInfoIssues info : infos.filterByType(ExternalAnalysisImportInfoIssues.class)) {
			issues.addAll(info.getData());
		}

		// Duplicate ids are only logged. In the map built next, the last issue with a given id
		// wins.
		checkForDuplicates(issues);

		// The order matters: closed issues are merged into the changed ones, and only then are
		// missing (-1) timestamps filled with the commit's timestamp.
		Map<String, MelnevoIssue> changedIssues = addNewOrChangedIssues(issues);
		addClosedIssues(changedIssues, issues);
		setUpdated(changedIssues);

		issueIndex.setValues(new PairList<>(changedIssues));
		// This relies on setUpdated having run, so no -1 timestamp reaches the maximum.
		issueIndex.setLastChangeTimestamp(getLastChangeTimeStamp(changedIssues.values()));
		issueHistoryIndex.store(getIssueHistoryPairList(changedIssues.values()));
	}

	private static long getLastChangeTimeStamp(Collection<MelnevoIssue> issues) {
		// For updated values 100 and 250 this gives 250; an empty collection gives 0.
		OptionalLong max = issues.stream().mapToLong(x -> x.getUpdated()).max();

		if (max.isPresent()) {
			return max.getAsLong();
		}
		return 0L;
	}

	private void checkForDuplicates(List<MelnevoIssue> issues) {
		List<String> keys = CollectionUtils.map(issues, x -> x.getId());
		Set<String> duplicates = CollectionUtils.getDuplicates(keys);
		if (duplicates.size() > 0) {
			getLogger().warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	/**
	 * Marks issues as closed that were contained in the previous upload but are
	 * not anymore.
	 */
	private void addClosedIssues(Map<String, MelnevoIssue> issueMap, List<MelnevoIssue> allIssues)
			throws StorageException {
		// These are the stored ids absent from the current upload. Issues that are already closed
		// are skipped, so they are not re-stamped or written to the history again.
		Set<String> deletedOrClosed = new HashSet<>(issueIndex.getAllKeys());
		deletedOrClosed.removeAll(CollectionUtils.map(allIssues, x -> x.getId()));
		for (String key : deletedOrClosed) {
			MelnevoIssue issue = issueIndex.getValue(key);
			if (!issue.isClosed()) {
				issue.setClosed(true);
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * In case the updated timestamp for an issue is -1 the current commit's
	 * timestamp is added.
	 */
	private void setUpdated(Map<String, MelnevoIssue> changedIssues) {
		for (MelnevoIssue issue : changedIssues.values()) {
			if (issue.getUpdated() == -1) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	/**
	 * Converts the given list of issues to a list of tuples of issues with
	 * updated as the key
	 */
	private static PairList<Long, MelnevoIssue> getIssueHistoryPairList(Collection<MelnevoIssue> issues) {
		PairList<Long, MelnevoIssue> pairList = new PairList<>();

		for (MelnevoIssue issue : issues) {
			// History entries are keyed by each issue's updated timestamp, which may repeat across
			// issues.
			pairList.add(issue.getUpdated(), issue);
		}

		return pairList;
	}

	/**
	 * Goes through new list of tool issues and compares it with ones saved in
	 * the database. Only the issues that are new from the old list are passed
	 * along.
	 */
	private Map<String, MelnevoIssue> addNewOrChangedIssues(List<MelnevoIssue> issues) throws StorageException {
		Map<String, MelnevoIssue> issuesMap = new HashMap<>();

		for (MelnevoIssue issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}

		// Only ids already stored need a comparison. All other uploaded issues stay in the map as
		// new.
		Set<String> changedKeys = issueIndex.getContainedKeys(new ArrayList<>(issuesMap.keySet()));

		for (String key : changedKeys) {
			MelnevoIssue oldIssue = issueIndex.getValue(key);
			MelnevoIssue newIssue = issuesMap.get(key);

			// An upload without a timestamp (-1) sets the stored copy to -1 as well, so the
			// missing timestamp alone does not make the two differ.
			if (newIssue.getUpdated() == -1) {
				oldIssue.setUpdated(newIssue.getUpdated());
			}

			// Issues equal to their stored version are dropped, so the map keeps only new or
			// changed issues.
			if (newIssue.equals(oldIssue)) {
				issuesMap.remove(key);
			}
		}
		return issuesMap;
	}

	/**
	 * Processes the report results as contained in the
	 * {@link ReportResultByCodePathIndex} to persistent indexes based on the
	 * delta from the previous run of this processor.
	 */
	private void handleChangedCode(List<String> changedCodePaths) throws StorageException {
		if (changedCodePaths.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedCodePaths);

		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		PairList<String, LineCoverageInfo> coverageInfos = new PairList<>();
		for (int i = 0; i < changedCodePaths.size(); i++) {
			// The values are matched to paths by position and must keep the order of
			// changedCodePaths.
			extractFromInfos(changedCodePaths.get(i), coverageInfos, findings, values.get(i));
		}

		coverageIndex.setCoverageInfos(PARTITION, coverageInfos);
		findingsIndex.setFindings(PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Extracts all code findings from the given infos and adds them to the
	 * given findings and infos lists. The import timestamp for each finding is
	 * set to this of the current commit.
	 */
	private void extractFromInfos(String uniformPath, PairList<String, LineCoverageInfo> coverageInfos,
			PairList<String, ArrayList<IndexFinding>> findings,
			ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		LineCoverageInfo coverage = new LineCoverageInfo(commit.getTimestamp(), false);
		ArrayList<IndexFinding> findingsForElement = new ArrayList<>();

		externalAnalysisImportInfos.filterByType(ExternalAnalysisImportInfoLineCoverage.class).stream()
				.map(ExternalAnalysisImportInfo::getData).forEach(coverage::addAll);
		for (ExternalAnalysisImportInfoFindings info : externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class)) {
			findingsForElement.addAll(CollectionUtils.map(info.getData(),
					finding -> new IndexFinding(finding, commit.getTimestamp())));
		}
		// Every changed path is added, even one with no findings or coverage.
		coverageInfos.add(uniformPath, coverage);
		findings.add(uniformPath, findingsForElement);
	}

	/**
	 * Collects the changed process artifact information from the given report
	 * result index delta and updates the process metric and process artifact
	 * indexes accordingly.
	 */
	private void handleChangedProcessArtifacts(List<String> changedProcessPaths) throws StorageException {
		if (changedProcessPaths.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfos> values = reportResultByCodePathIndex.getValues(changedProcessPaths);

		PairList<String, TokenElementInfo> artifactContent = new PairList<>();
		PairList<String, Double> counts = new PairList<>();
		PairList<String, Double> executionTimes = new PairList<>();
		PairList<String, Assessment> assessments = new PairList<>();

		for (int i = 0; i < changedProcessPaths.size(); i++) {
			fillValuesFromProcessInfo(changedProcessPaths.get(i), findProcessInfo(values.get(i)), artifactContent,
					counts, executionTimes, assessments);
		}

		// The metric names "count", "time" and "assessment" must match those removed in
		// handleDeletions.
		processMetricsIndex.setValues(counts, "count");
		processMetricsIndex.setValues(executionTimes, "time");
		processMetricsIndex.setValues(assessments, "assessment");
		processArtifactIndex.setValues(artifactContent);
	}

	/**
	 * Fills the given lists with default metrics if the given report result is
	 * absent, otherwise fills with the actual values of the given report
	 * result.
	 */
	private static void fillValuesFromProcessInfo(String uniformPath, Optional<ExternalProcessStepInfo> processInfo,
			PairList<String, TokenElementInfo> artifactContent, PairList<String, Double> counts,
			PairList<String, Double> executionTimes, PairList<String, Assessment> assessments) {
		// Without a process step info, the defaults are: empty description, count 1, time 0 and an
		// empty assessment.
		if (!processInfo.isPresent()) {
			artifactContent.add(uniformPath, buildTextElement(uniformPath, null));
			counts.add(uniformPath, 1.0);
			executionTimes.add(uniformPath, 0.0);
			assessments.add(uniformPath, new Assessment());
			return;
		}

		artifactContent.add(uniformPath, buildTextElement(uniformPath, processInfo.get().getDescription()));
		counts.add(uniformPath, (double) processInfo.get().getCountOrDefault());
		executionTimes.add(uniformPath, processInfo.get().getTime());
		Assessment assessment = processInfo.get().getAssessment();
		// A missing assessment is stored as an empty Assessment, as in the default case.
		if (assessment == null) {
			assessment = new Assessment();
		}

		assessments.add(uniformPath, assessment);
	}

	/** Builds a new text {@link TokenElementInfo} with given description. */
	private static TokenElementInfo buildTextElement(String uniformPath, String description) {
		// A null description becomes empty and line breaks are normalised to "\n". No tokens are
		// attached.
		return new TokenElementInfo(uniformPath, ELanguage.TEXT,
				StringUtils.replaceLineBreaks(StringUtils.emptyIfNull(description), "\n"),
				CollectionUtils.emptyList());
	}

	/**
	 * Returns the process step info contained in the given report result or an
	 * empty optional if the info does not contain any process information.
	 */
	private static Optional<ExternalProcessStepInfo> findProcessInfo(ExternalAnalysisImportInfos infos) {
		// Only the first process step info is used. Any further ones are ignored.
		return infos.filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).stream()
				.map(ExternalAnalysisImportInfoProcessStepInfo::getData).findFirst();
	}

	/**
	 * Processes the deletions contained in the report result index delta and
	 * updates all indexes accordingly.
	 */
	private void handleDeletions() throws StorageException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedProcessPaths = new ArrayList<>();
		splitPaths(reportResultByCodePathDelta.getDeletedKeysAsStrings(), deletedCodePaths, deletedProcessPaths);

		if (!deletedCodePaths.isEmpty()) {
			findingsIndex.removeFindings(PARTITION, deletedCodePaths);
			coverageIndex.removeCoverageInfos(PARTITION, deletedCodePaths);
		}

		if (!deletedProcessPaths.isEmpty()) {
			processArtifactIndex.removeValues(deletedProcessPaths);
			processMetricsIndex.removeEntries(deletedProcessPaths, new String[] { "count", "time", "assessment" });
		}
	}

	/**
	 * Splits the given report result paths into code and process paths. The
	 * issues path is skipped.
	 */
	private static void splitPaths(List<String> paths, List<String> codePaths, List<String> processPaths) {
		for (String path : paths) {
			// This key holds the uploaded issues, which are neither a code path nor a process
			// path.
			if (path.equals("-csv-issues-")) {
				continue;
			} else if (path.startsWith(ExternalProcessStepInfo.PROCESS_PATH_PREFIX)) {
				processPaths.add(path);
			} else {
				codePaths.add(path);
			}
		}
	}
}
