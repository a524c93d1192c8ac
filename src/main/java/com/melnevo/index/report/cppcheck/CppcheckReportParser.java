package com.melnevo.index.report.cppcheck;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for Cppcheck XML reports (version 2): each <code>error</code> element has a rule id, a severity and a
 * message, and its first <code>location</code> element names the file and line of the finding.
 */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

	/** The findings category. */
	private static final String CATEGORY = "Cppcheck";

	/** The errors read from the report: rule id, message, file and line. */
	private List<String[]> errors;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		errors = new ArrayList<>();
	}

	/** {@inheritDoc} */
	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new DefaultHandler() {

				/** The id and message of the current error, or null outside an error. */
				private String[] currentError;

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("error")) {
						currentError = new String[] { attributes.getValue("id"), attributes.getValue("msg") };
					} else if (qName.equals("location") && currentError != null) {
						errors.add(new String[] { currentError[0], currentError[1], attributes.getValue("file"),
								attributes.getValue("line") });
						currentError = null;
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("error")) {
						currentError = null;
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error parsing Cppcheck report: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		for (String[] error : errors) {
			Optional<String> uniformPath = resolvePath(error[2]);
			if (!uniformPath.isPresent()) {
				getLogger().warn("Ignored Cppcheck finding for unknown file: " + error[2]);
				continue;
			}
			int line = error[3] == null ? 1 : Integer.parseInt(error[3]);
			addFindingForPath(uniformPath.get(), createLineFinding(line, uniformPath.get(), error[0], CATEGORY, error[1]));
		}
	}
}
