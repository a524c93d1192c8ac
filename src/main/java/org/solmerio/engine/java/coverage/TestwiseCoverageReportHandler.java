/*
 * SAX handler that turns test-wise XML coverage reports into per-test coverage data. The start of
 * each element updates shared cursor state: the current test's external id, the current path and
 * the current source file. Each lines element then adds parsed line ranges for that file to the
 * coverage object of the enclosing test. This relies on document order: a test and a path element
 * must come before their file elements, and a file element before its lines, or stale or null
 * state is used. The report's DTD is served from bundle resources instead of being fetched.
 */
package org.solmerio.engine.java.coverage;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.java.BundleContext;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.math.Range;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * SAX handler for the test-wise XML coverage reports.
 */
public class TestwiseCoverageReportHandler extends OfflineSaxHandlerBase {

	private static final String TESTWISE_COVERAGE_REPORT_DTD_FILE = "testwise-coverage.dtd";

	private static final String TESTWISE_COVERAGE_DTD_ID = "-//TESTWISE-COVERAGE//DTD Report 1.0//EN";

	private static final String TEST_ELEMENT = "test";

	private static final String PATH_ELEMENT = "path";

	private static final String FILE_ELEMENT = "file";

	private static final String LINES_ELEMENT = "lines";

	private static final String EXTERNAL_ID_ATTRIBUTE = "externalId";

	public static final String NAME_ATTRIBUTE = "name";

	private static final String LINE_NUMBER_ATTRIBUTE = "nr";

	/**
	 * The source file currently processed. Set when entering
	 * {@link #FILE_ELEMENT} element.
	 */
	private String sourceFile;

	/**
	 * Retriever to get the coverage info objects from. Never <code>null</code>.
	 */
	private final CoverageInfoRetriever lineCoverageInfoRetriever;

	/**
	 * Set when entering {@link #TEST_ELEMENT} element.
	 */
	private String currentTestExternalId;

	/**
	 * Set when entering {@link #PATH_ELEMENT} element.
	 */
	private String currentPath;

	/**
	 * The line coverage info object that is currently to be manipulated. Set
	 * upon entering {@link #FILE_ELEMENT} element.
	 */
	private MultiFileRangeCoverageInfo currentLineCoverage;

	/** {@inheritDoc} */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException {
		// Only the report's own public id is resolved locally; returning null tells the SAX parser
		// to use its default resolution for any other entity.
		if (TESTWISE_COVERAGE_DTD_ID.equals(publicId)) {
			// Requires that a BundleContext has already been constructed, since getInstance
			// asserts that the singleton is set.
			return new InputSource(BundleContext.getInstance()
					.getResourceManager()
					.getResourceAsStream(TESTWISE_COVERAGE_REPORT_DTD_FILE));
		}
		return null;
	}

	/** Constructor. */
	public TestwiseCoverageReportHandler(
			CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		switch (qName) {
		case TEST_ELEMENT:
			currentTestExternalId = attributes.getValue(EXTERNAL_ID_ATTRIBUTE);
			break;

		case PATH_ELEMENT:
			currentPath = attributes.getValue(NAME_ATTRIBUTE);
			break;

		case FILE_ELEMENT:
			// The prefix comes from the most recently entered path element, so files from an
			// earlier path keep that path until a new one appears.
			sourceFile = StringUtils.addPrefix(
					attributes.getValue(NAME_ATTRIBUTE), "/", currentPath);

			// Coverage is keyed by test rather than by file, so every file under one test element
			// adds to the same info object.
			currentLineCoverage = lineCoverageInfoRetriever
					.getOrCreateMultiFileRangeCoverageInfo(currentTestExternalId);
			break;

		case LINES_ELEMENT:
			String lineNumbers = attributes.getValue(LINE_NUMBER_ATTRIBUTE);
			// Throws a NullPointerException if no file element came before this lines element.
			currentLineCoverage.addLineCoverage(sourceFile,
					parseLineNumbers(lineNumbers));
			break;

		default:
			break;
		}
	}

	/**
	 * Parses line coverage string to a set of {@link Range}s covering each
	 * line(range) listed.
	 */
	private static Set<Range> parseLineNumbers(String lineNumbersString) {
		// For example, "3,5-7" splits into "3" and "5-7", which yield the ranges 3..3 and 5..7.
		String pairs[] = lineNumbersString.split(",");
		Set<Range> lineNumbers = new HashSet<>();
		for (String potentialLineRange : pairs) {
			String rangeBounds[] = potentialLineRange.split("-");
			// Rejects entries with more than one dash, such as "1-2-3"; a non-numeric bound
			// instead fails in parseInt with a NumberFormatException.
			CCSMAssert.isTrue(
					rangeBounds.length == 1 || rangeBounds.length == 2,
					"Line number pattern " + potentialLineRange
							+ " is invalid in: " + lineNumbersString);
			int start = Integer.parseInt(rangeBounds[0]);
			if (rangeBounds.length == 2) {
				int end = Integer.parseInt(rangeBounds[1]);
				lineNumbers.add(new Range(start, end));
			} else {
				lineNumbers.add(new Range(start, start));
			}
		}
		return lineNumbers;
	}

}
