package org.solmerio.engine.java.coverage;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;

/**
 * Handler for JaCoCo (http://www.eclemma.org/jacoco/) standard XML coverage
 * reports.
 */
public class JaCoCoReportHandler extends JaCoCoReportHandlerBase {

	/**
	 * The coverage info retriever to get the coverage info objects from. Never
	 * <code>null</code>.
	 */
	private CoverageInfoRetriever lineCoverageInfoRetriever;

	/**
	 * The package that is read within the currently processed piece of XML.
	 * This will be <code>null</code> if no package was found or if the project
	 * uses no packages.
	 */
	private String currentPackage;

	/**
	 * The line coverage info object that is currently to be manipulated. Set
	 * upon entering a source file element.
	 */
	private LineCoverageInfo currentLineCoverage;

	/** Constructor. */
	public JaCoCoReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		switch (qName) {
		case "package":
			// Package names in the report use '/' as separator. The value applies to every
			// following sourcefile element until the next package element.
			currentPackage = attributes.getValue("name");
			break;

		case "sourcefile": {
			String fileName = attributes.getValue("name");
			// The extension is stripped from the file name, so "Foo.java" in package "com/x" gives
			// the key "com.x.Foo". Without a package, the key is just "Foo".
			String className = StringUtils.removeLastPart(fileName, '.');
			if (!StringUtils.isEmpty(currentPackage)) {
				className = currentPackage.replace('/', '.') + '.' + className;
			}

			currentLineCoverage = lineCoverageInfoRetriever
					.getOrCreateLineCoverageInfo(className);
			break;
		}

		case "line": {
			// A missing or non-numeric attribute makes Integer.valueOf throw. A line element that
			// comes before any sourcefile element reaches a null currentLineCoverage.
			int lineNumber = Integer.valueOf(attributes.getValue("nr"));
			int missedInstructions = Integer.valueOf(attributes.getValue("mi"));
			int coveredInstructions = Integer.valueOf(attributes.getValue("ci"));
			int missedBranches = Integer.valueOf(attributes.getValue("mb"));

			updateLineCoverage(lineNumber, missedInstructions,
					coveredInstructions, missedBranches);
			break;
		}
		default:
			break;
		}
	}

	/** Factors out the line coverage conversion */
	protected void updateLineCoverage(int lineNumber, int missedInstructions,
			int coveredInstructions, int missedBranches) {
		// A line is fully covered only if something was covered and nothing was missed. Example:
		// ci=3, mi=0, mb=1 counts as partial, and ci=0, mi=2 as not covered. A line with all
		// counts zero is not recorded at all.
		if (coveredInstructions > 0 && missedInstructions == 0
				&& missedBranches == 0) {
			currentLineCoverage.addLineCoverage(lineNumber,
					ELineCoverage.FULLY_COVERED);
		} else if (coveredInstructions > 0) {
			currentLineCoverage.addLineCoverage(lineNumber,
					ELineCoverage.PARTIALLY_COVERED);
		} else if (coveredInstructions == 0
				&& (missedInstructions > 0 || missedBranches > 0)) {
			currentLineCoverage.addLineCoverage(lineNumber,
					ELineCoverage.NOT_COVERED);
		}
	}

}
