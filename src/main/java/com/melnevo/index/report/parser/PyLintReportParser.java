package com.melnevo.index.report.parser;

import com.google.gson.JsonParseException;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for the JSON output of PyLint, the static analysis tool for Python.
 *
 */
public class PyLintReportParser extends FindingCollectingReportParserBase {

	/**
	 * Matches the "message" property of a report entry up to the following
	 * "absolutePath" key. The matcher will match
	 * {@code message: "Some message", absolutePath:}. However, the message itself may
	 * contain a line break, may not be well-escaped or may look like a JSON
	 * parameter and must thus be sanitized before we can parse the JSON object
	 * using Gson (see
	 * {@link #fixReportSoLinesAreParsableJson(String)}).
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("message: \"(.*?)\", absolutePath:",
			Pattern.DOTALL);

	/**
	 * Lines starting with this marker are skipped by parseReport and are never parsed as report
	 * entries.
	 */
	private static final String META_LINE_START = "*";

	/**
	 * POJO class for single pylint report entries. Used to parse pylint entries into
	 * with GSON.
	 */
	@SuppressWarnings("unused")
	private class PylintReportEntry {

		/**
		 * An identifier to be more sure to already have seen this type of issue before
		 * (e.g. W123).
		 */
		public String messageId;

		/**
		 * The line number at which the file had a problem.
		 */
		public int line;

		/**
		 * The full message.
		 */
		public String message;

		/**
		 * A path to the file that had a problem.
		 */
		public String absolutePath;

		/**
		 * The name of the issue.
		 */
		public String messageName;
	}

	/**
	 * List of findings from the pylint report.
	 */
	private List<PylintReportEntry> reportEntries;

	@Override
	protected void resetState() {
		reportEntries = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Messages must be sanitized before the report is split into lines. A message containing a
		// line break would otherwise span two lines, and neither half would be valid JSON.
		String fixedReport = fixReportSoLinesAreParsableJson(report);
		List<String> lines = StringUtils.splitLinesAsList(fixedReport);
		for (String line : lines) {
			// Only blank lines and marker lines are skipped. Any other line that fails to parse
			// aborts the whole report instead of being dropped.
			if (StringUtils.isEmpty(line) || line.startsWith(META_LINE_START)) {
				continue;
			}
			try {
				PylintReportEntry entry = JsonUtils.deserializeFromJsonWithNullCheck(line,
						PylintReportEntry.class);
				reportEntries.add(entry);
			} catch (JsonParseException | SolmeRioException e) {
				throw new ReportParserException(
						"Could not parse PyLint report due to malformed line: " + line, e);
			}
		}
	}

	/**
	 * Messages in the report may contain line breaks, backslashes or quotes, which
	 * breaks the one-JSON-object-per-line format. This escapes every message and
	 * truncates it to its first line, so that each entry is on a single line.
	 */
	private static String fixReportSoLinesAreParsableJson(String report) {
		Matcher matcher = MESSAGE_PATTERN.matcher(report);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String escapedMessage = matcher.group(1);
			// Backslashes must be doubled before quotes are escaped. In the reverse order, the
			// backslash added for a quote would itself be doubled: a"b would become a\\"b, which
			// ends the JSON string early.
			escapedMessage = escapedMessage.replace("\\", "\\\\");
			escapedMessage = escapedMessage.replace("\"", "\\\"");
			// Everything after the first line break of a message is dropped.
			escapedMessage = truncateToFirstLine(escapedMessage);
			// appendReplacement treats backslashes and dollar signs specially, so the escaped text
			// is quoted to be inserted literally.
			escapedMessage = Matcher.quoteReplacement(
					"message: \"" + escapedMessage + "\", absolutePath:");
			matcher.appendReplacement(sb, escapedMessage);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String truncateToFirstLine(String escapedMessage) {
		return StringUtils.splitLines(escapedMessage)[0];
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (PylintReportEntry reportEntry : reportEntries) {
			Optional<String> uniformPath = resolvePath(reportEntry.absolutePath);
			int lineNumber = reportEntry.line;

			// Entries whose path cannot be resolved are skipped without logging.
			if (!uniformPath.isPresent()) {
				continue;
			}

			// The finding title combines name and id, e.g. messageName "unused-import" with
			// messageId "W0611" gives "unused-import (W0611)".
			DetachedFinding finding = createLineFinding(lineNumber, uniformPath.get(),
					reportEntry.messageName + " (" + reportEntry.messageId + ")", "Pylint",
					reportEntry.message);
			addFindingForPath(uniformPath.get(), finding);
		}
	}
}
