/*
 * Turns Roslyn analyzer reports in SARIF JSON into findings in two phases: parseReport
 * deserializes each report and adds the results of all its runs to a shared list, and
 * collectFindings later turns each gathered result into a finding. The list is created only by
 * resetState, so resetState must run before the first parseReport. Each result uses only its first
 * location. Results without a location or URI are dropped silently, and those whose file cannot be
 * resolved are logged. A result with a start line becomes a region finding, and any other result
 * becomes a file finding.
 */
package com.melnevo.index.report.roslyn;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynLocation;
import com.melnevo.index.upload.roslyn.data.RoslynPhysicalLocation;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynResult;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parser for the JSON reports (SARIF) of the Roslyn analyzers: each result of each run becomes a finding at its
 * primary location.
 */
public class RoslynReportParser extends FindingCollectingReportParserBase {

	/** The findings category. */
	private static final String CATEGORY = "Roslyn";

	/** The results of the parsed reports. */
	private List<RoslynResult> results;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		results = new ArrayList<>();
	}

	/** {@inheritDoc} */
	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			RoslynReport roslynReport = JsonUtils.deserializeFromJson(report, RoslynReport.class);
			// A report without a runs field is rejected, but a run without results is simply
			// skipped below.
			if (roslynReport.getRuns() == null) {
				throw new ReportParserException("Roslyn report without runs");
			}
			for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
				if (run.getResults() != null) {
					results.addAll(run.getResults());
				}
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException("Error parsing Roslyn report: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		for (RoslynResult result : results) {
			if (result.getLocations() == null || result.getLocations().isEmpty()) {
				continue;
			}
			// Later locations are ignored, so a result that spans several files is reported only
			// at its first one.
			RoslynLocation location = result.getLocations().get(0);
			RoslynPhysicalLocation physicalLocation = location.getResultLocation();
			if (physicalLocation == null || physicalLocation.getUri() == null) {
				continue;
			}
			// The URI is first reduced to a path, and the base class then maps that path to a
			// known file.
			Optional<String> uniformPath = resolvePath(toPath(physicalLocation.getUri()));
			if (!uniformPath.isPresent()) {
				getLogger().warn("Ignored Roslyn finding for unknown file: " + physicalLocation.getUri());
				continue;
			}
			// A region that lacks a start line counts as no region, so the finding falls back to
			// the whole file.
			if (physicalLocation.getRegion() == null || physicalLocation.getRegion().getStartLine() == null) {
				addFileFinding(result.getMessage(), result.getRuleId(), CATEGORY, uniformPath.get());
			} else {
				addRegionFinding(result.getMessage(), result.getRuleId(), CATEGORY, uniformPath.get(),
						physicalLocation.getRegion().getStartLine(), physicalLocation.getRegion().getEndLine());
			}
		}
	}

	/** Returns the file path of the given file URI (or the URI itself if it is a plain path). */
	private static String toPath(String uri) {
		try {
			URI parsedUri = new URI(uri.replace('\\', '/').replace(" ", "%20"));
			if (parsedUri.getPath() != null) {
				return parsedUri.getPath();
			}
		} catch (URISyntaxException e) {
			// a plain path
		}
		// This line is reached when parsing fails or the URI has no path, and it returns the input
		// unchanged, with any backslashes still in it.
		return uri;
	}
}
