/*
 * Turns a Clang analyzer plist report into findings that carry a statement path. parseReport
 * streams the XML through a SAX PlistHandler whose callback, createClangFinding, buffers each
 * diagnostic in a list that resetState recreates. collectFindings resolves each diagnostic's file
 * to a uniform path and rewrites its statement path element locations to resolved paths where
 * possible. It then adds one finding on the diagnostic's line. Diagnostics whose own file does not
 * resolve are dropped together with their statement path.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.cpp.clang.ClangReportReader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parses Clang Analyzer plist reports into Uniform Path findings.
 */
public class ClangReportParser extends FindingCollectingReportParserBase {

	/**
	 * Buffer of diagnostics between parsing and collection, recreated by resetState.
	 */
	private List<ClangFinding> clangFindings;

	@Override
	protected void resetState() {
		clangFindings = new ArrayList<>();
	}

	/** {@inheritDoc}. */
	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report),
					new ClangReportReader.PlistHandler(this::createClangFinding));
		} catch (SAXException | IOException e) {
			// SAX and I/O failures both become ReportParserException.
			throw new ReportParserException(e);
		}

	}

	/**
	 * Defines the action to perform on each finding found during the analysis
	 * of the Clang report.
	 */
	protected void createClangFinding(String ruleId, String message, String locationInReport,
									  int lineNumber, ArrayList<StatementPathElement> statementPath) {
		// Only buffers the values; path resolution happens later in collectFindings.
		clangFindings.add(new ClangFinding(ruleId, message, locationInReport, lineNumber, statementPath));
	}

	/** {@inheritDoc}. */
	@Override
	protected void collectFindings() throws StorageException {
		for (ClangFinding clangFinding : clangFindings) {
			Optional<String> uniformPath = resolvePath(clangFinding.getLocationInReport());
			if (!uniformPath.isPresent()) {
				continue;
			}

			// The statement path list is updated in place, and the same list object is attached to
			// the finding below.
			for (StatementPathElement element : clangFinding.statementPath) {
				// The cast requires each element location to be a TextRegionLocation; any other
				// type throws ClassCastException.
				TextRegionLocation location = (TextRegionLocation) element.getLocation();
				Optional<String> statementUniformPath = resolvePath(location.getUniformPath());
				if (statementUniformPath.isPresent()) {
					// A resolved element gets a new location that copies the offsets and lines but
					// uses the resolved uniform path; an unresolved element keeps its original
					// location.
					element.setLocation(new TextRegionLocation(location.getLocation(), statementUniformPath.get(),
							location.getRawStartOffset(), location.getRawEndOffset(), location.getRawStartLine(),
							location.getRawEndLine()));
				}
			}

			int lineNumber = clangFinding.getLineNumber();
			ElementLocation location = new TextRegionLocation(uniformPath.get(), uniformPath.get(), -1, -1, lineNumber,
					lineNumber);
			DetachedFinding finding = new DetachedFinding(clangFinding.getRuleId(), "Clang", clangFinding.getMessage(),
					location);
			finding.setStatementPath(clangFinding.statementPath);

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	private class ClangFinding {
		private final String ruleId;
		private final String message;
		private final String locationInReport;
		private final int lineNumber;
		/**
		 * Kept as the mutable list from the handler, since collectFindings rewrites its elements
		 * and then hands it to the finding; collectFindings reads the field directly because it
		 * has no getter.
		 */
		private final ArrayList<StatementPathElement> statementPath;

		public ClangFinding(String ruleId, String message, String locationInReport, int lineNumber,
				ArrayList<StatementPathElement> statementPath) {
			this.ruleId = ruleId;
			this.message = message;
			this.locationInReport = locationInReport;
			this.lineNumber = lineNumber;
			this.statementPath = statementPath;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public String getLocationInReport() {
			return locationInReport;
		}

		public int getLineNumber() {
			return lineNumber;
		}
	}
}
