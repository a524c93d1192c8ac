/*
 * Runs StyleCop over the index content and creates at most one "EnsureUsageOfCodeFormatter"
 * finding per file, raised only when that file's violation count exceeds a threshold. process sets
 * up a FileToDiskWriter and has StyleCopFindingsSychronizer run the tool and return the report. It
 * parses the report with StyleCopReportAnalyzer, relative to the writer's temporary directory. It
 * then counts findings per uniform path and synchronizes the merged findings into one partition.
 */
package com.melnevo.index.findings;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.base.FileToDiskWriter;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Analyzer for StyleCop Analyzers.
 */
@ASolmeRioProcessor(description = "Checks whether code is formatted to a given StyleCop config and creates a "
		+ "finding if the number of StyleCop violations exceeds a configurable threshold.")
public class CSFormattingAnalyzer extends FindingsSynchronizerBase {

	/**
	 * Only the merged findings are written to this partition, and synchronizeFindings replaces its
	 * findings for added or changed files.
	 */
	private static final String FINDING_PARTITION = "cs-formatting";

	/** Location of the StyleCop settings XML file. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** Default number of StyleCop violation findings allowed before a warning is created. */
	private static final int DEFAULT_FINDING_COUNT_THRESHOLD = 5;

	/** Number of StyleCop violation findings allowed before a warning is created. */
	@ASolmeRioFieldParameter(parameter = "finding-count", attribute = "threshold", description = "Threshold for number of findings for which a merged finding will be created.", optional = true)
	public int violationsThreshold = DEFAULT_FINDING_COUNT_THRESHOLD;

	@Override
	public Object process() throws SolmeRioException {
		// The writer must be initialized with the processor info before StyleCop uses it. Its
		// temporary directory is needed again when the report is loaded.
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter();
		fileToDiskWriter.init(getProcessorInfo());

		// settingsFile stays null when the optional settings-file parameter is not given.
		String report = StyleCopFindingsSychronizer.executeStyleCop(contentIndex, contentDelta, settingsFile,
				getProcessorInfo(), fileToDiskWriter);

		ListMap<String, IndexFinding> resultFindings = new ListMap<>();

		StyleCopReportAnalyzer styleCopReportAnalyzer = new StyleCopReportAnalyzer(pathLookupIndex, getLogger());
		// The canonical path of the writer's temporary directory is passed along with the report
		// text.
		ListMap<String, IndexFinding> allFindings = styleCopReportAnalyzer.loadReport(report,
				fileToDiskWriter.getTempDirectory().getCanonicalPath());

		for (String uniformPath : allFindings.getKeys()) {
			List<IndexFinding> findings = allFindings.getCollection(uniformPath);
			// The comparison is strict. With the default threshold of 5, a file with 5 violations
			// gets no finding, and a file with 6 gets one whose message ends "(6 findings)".
			if (findings.size() > violationsThreshold) {
				String message = "Ensure usage of code formatter (" + findings.size() + " findings)";

				// The location is the whole element, with the uniform path passed for both path
				// arguments.
				ElementLocation location = new ElementLocation(uniformPath, uniformPath);
				resultFindings.add(uniformPath, new IndexFinding("EnsureUsageOfCodeFormatter",
						"Formatting", message, location));
			}

		}

		// Added or changed files that have no entry here get an empty list in the base class. As a
		// result, a merged finding is cleared once a file falls back under the threshold.
		synchronizeFindings(resultFindings, FINDING_PARTITION);

		// Nothing is handed to later processors.
		return null;
	}

}
