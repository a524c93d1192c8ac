/*
 * Parses a comma-separated issue report into MelnevoIssue objects that collect in an instance
 * list, which resetState replaces and convertToImportInfos wraps into one import info. parseReport
 * reads the whole text with CsvStringListParser and rejects it unless the header begins with the
 * ten expected columns. It then turns each data row into an issue through parseIssue, carrying any
 * columns past the tenth along as name/value pairs. CSV errors and unparsable numbers both surface
 * as ReportParserException.
 */
package com.melnevo.index.report.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.resource.csv.CSVParserBase;
import org.solmerio.engine.resource.csv.CsvStringListParser;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for issue csv reports.
 * 
 */
public class IssueCsvReportParser extends ReportParserBase {

	/** The expected format of the CSV header */
	private static final List<String> HEADER_FORMAT = Arrays.asList("id", "subject", "assignee", "author",
			"description", "created", "updated", "status", "closed", "url");

	/**
	 * Used both as the parser's delimiter character and as the separator when joining headers for
	 * comparison and for the error message.
	 */
	private static final String DELIMITER = ",";

	/** The fake uniform path for issues. */
	public static final String CODE_PATH_KEY = "-csv-issues-";

	/** Default value for the updated timestamp */
	public static final long UPDATED_DEFAULT = -1;

	/** Class-members used during parsing */
	private List<MelnevoIssue> issues = new ArrayList<>();

	@Override
	protected void resetState() {
		// Starts a fresh list so issues from a previously parsed report are not exported again.
		issues = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			CSVParserBase.Configuration config = new CSVParserBase.Configuration();
			config.setDelimiterChar(DELIMITER.charAt(0));
			CsvStringListParser parser = new CsvStringListParser(config);
			parser.parseAndWrapExceptions(new StringReader(report));
			List<String> header = parser.getHeader();
			// Only the header's leading columns are checked here; each row's length is checked
			// separately in parseIssue.
			if (!isValidHeader(header)) {
				throw new ReportParserException(
						"CSV has the wrong format. It must have the following fields, in that order: ["
								+ String.join(DELIMITER, HEADER_FORMAT) + "]");
			}
			for (List<String> row : parser) {
				issues.add(parseIssue(row, header));
			}
		} catch (SolmeRioException | NumberFormatException e) {
			// NumberFormatException comes from the Long.parseLong calls in parseIssue, so a
			// non-numeric timestamp fails the whole report rather than skipping the row.
			throw new ReportParserException(e);
		}
	}

	/** Check whether the start of the header matches that of the header format. Additional columns
	*  may follow.
	*/
	private static boolean isValidHeader(List<String> header) {
		// Compares joined strings, e.g. a header "id,subject,...,url,priority" starts with
		// "id,subject,...,url" and passes, while one missing "closed" does not.
		return String.join(DELIMITER, header).startsWith(String.join(DELIMITER, HEADER_FORMAT));
	}

	/**
	 * Parses one line of the issues CSV and returns a corresponding
	 * {@link MelnevoIssue}.
	 */
	private static MelnevoIssue parseIssue(List<String> row, List<String> header)
			throws NumberFormatException, ReportParserException {

		// Fewer than ten cells cannot fill the fixed fields; more than ten are allowed and become
		// additional fields.
		if (row.size() < HEADER_FORMAT.size()) {
			throw new ReportParserException("The row " + row + " from the issue CSV file contains too little entries");
		}
		String id = row.get(0);
		String subject = row.get(1);
		String assignee = row.get(2);
		String author = row.get(3);
		String description = row.get(4);
		// The created cell is mandatory: an empty or non-numeric value throws
		// NumberFormatException.
		Long created = Long.parseLong(row.get(5));
		// An empty updated cell is allowed and yields -1 instead of a parse error.
		Long updated = UPDATED_DEFAULT;
		if (!StringUtils.isEmpty(row.get(6))) {
			updated = Long.parseLong(row.get(6));
		}
		String status = row.get(7);
		// Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or an empty cell
		// give false.
		boolean closed = Boolean.parseBoolean(row.get(8));
		String url = row.get(9);
		// Both lists start at index 10 and are not matched in length, so a header with 12 columns
		// and a row with 11 cells gives two names but one value.
		List<String> additionalFieldNames = header.subList(HEADER_FORMAT.size(), header.size());
		List<String> additionalFieldValues = row.subList(HEADER_FORMAT.size(), row.size());

		return new MelnevoIssue(id, subject, assignee, author, description, created, updated, status, closed, url,
				additionalFieldNames, additionalFieldValues, null);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		// Every issue goes into a single import info keyed by CODE_PATH_KEY rather than by any
		// real file path.
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfo[] {
				new ExternalAnalysisImportInfoIssues(CODE_PATH_KEY, issues) });
	}

}
