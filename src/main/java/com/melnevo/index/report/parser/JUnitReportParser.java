/*
 * Turns a JUnit XML report into a StringSetNode through JUnitReportReader and appends it to the
 * inherited rootNodes list. Before appending, it tags the node with a "report-name" value. That
 * value is the name attribute of the first testsuite tag found by a plain text search, or the
 * element's own name when no complete attribute is found. Reader errors are rethrown as
 * ReportParserException.
 */
package com.melnevo.index.report.parser;

import org.solmerio.engine.commons.node.StringSetNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.SolmeRioLogger;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.java.junit.JUnitReportReader;
import org.solmerio.engine.resource.text.ITextElement;

/**
 * {@link ReportParser} for JUnit test execution reports.
 */
public class JUnitReportParser extends TestReportParserBase {

	/** Constant for identifying the name of the test suite */
	private static final String TESTSUITE_NAME = "<testsuite name=\"";

	@Override
	protected void initializeReportReader(ITextElement reportElement) throws ReportParserException {
		try {
			JUnitReportReader reader = new JUnitReportReader(true);
			// The reader needs processor info before process; a mock wrapping a logger named after
			// this class supplies it.
			reader.init(new ProcessorInfoMock(new SolmeRioLogger(getClass().getName(), getClass())));
			StringSetNode reportNode = reader.process(reportElement);
			reportNode.setValue("report-name", getReportName(reportElement));
			rootNodes.add(reportNode);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Returns the name of the test suite if possible or the name of the report file.
	 */
	private static String getReportName(ITextElement reportElement) throws SolmeRioException {
		String reportName = reportElement.getName();
		String reportContent = reportElement.getTextContent();
		// Plain text search rather than XML parsing: for content `<testsuite name="CoreTests"
		// tests="4">` the text between the opening and next quote gives "CoreTests".
		int suiteNameIndex = reportContent.indexOf(TESTSUITE_NAME);
		if (suiteNameIndex != -1) {
			int nextQuoteIndex = reportContent.indexOf("\"", suiteNameIndex + TESTSUITE_NAME.length());
			// Without a closing quote the element name is kept rather than taking an open-ended
			// substring.
			if (nextQuoteIndex != -1) {
				reportName = reportContent.substring(suiteNameIndex + TESTSUITE_NAME.length(), nextQuoteIndex);
			}
		}
		return reportName;
	}

}
