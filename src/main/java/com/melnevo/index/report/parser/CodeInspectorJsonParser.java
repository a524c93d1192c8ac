/*
 * Turns ABAP Code Inspector JSON reports into line findings, using each report's path to find the
 * ABAP file. parseReport requires a report path, deserializes the JSON array and appends one pair
 * of report path and entries. collectFindings turns each stored report path into an ABAP file name
 * through CodeInspectorGitUtils, resolves that name and adds one line finding per entry on the
 * resulting path.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A parser that transforms the json output of the ABAP code inspector into
 * uniform path findings. The input json-string is in array-format and the
 * report path is required to determine the ABAP file the findings belong to.
 */
public class CodeInspectorJsonParser extends FindingCollectingReportParserBase {

	/**
	 * Holds one pair per parsed report, so several parses accumulate until resetState clears the
	 * list, and the same report path may appear more than once.
	 */
	private final PairList<String, List<CodeInspectorData>> entries = new PairList<>();

	@Override
	protected void resetState() {
		entries.clear();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// A missing report path fails with ReportParserException before the JSON is read.
			entries.add(
					reportPath.orElseThrow(() -> new ReportParserException("Report path not provided!")),
					Arrays.asList(JsonUtils.deserializeFromJson(report, CodeInspectorData[].class)));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Pair<String, List<CodeInspectorData>> entry : entries) {
			String reportFileName = entry.getFirst();
			List<CodeInspectorData> data = entry.getSecond();

			String reportPath = CodeInspectorGitUtils.buildAbapFileName(reportFileName);
			Optional<String> uniformPath = resolvePath(reportPath);
			if (!uniformPath.isPresent()) {
				// If the derived file does not resolve, all findings of that report are dropped
				// without logging.
				continue;
			}
			for (CodeInspectorData dataEntry : data) {
				// Each entry lands on its start line, with its finding type ID and the fixed tool
				// name "Code Inspector".
				addFindingForPath(uniformPath.get(), createLineFinding(dataEntry.getStartLine(), uniformPath.get(),
						dataEntry.getFindingTypeId(), "Code Inspector", dataEntry.getMessage()));
			}
		}
	}
}
