package com.melnevo.index.report.astree;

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
 * Parser for the XML alarm reports of Absint Astrée: each <code>alarm</code> element has a <code>type</code> (the
 * kind of run-time error) and a message as text, and its <code>location</code> element names the file and line.
 */
public class AstreeReportParser extends FindingCollectingReportParserBase {

	/** The findings category. */
	private static final String CATEGORY = "Astree";

	/** The alarms of the report: type, message, file and line. */
	private List<String[]> alarms;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		alarms = new ArrayList<>();
	}

	/** {@inheritDoc} */
	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new DefaultHandler() {

				/** The current alarm, or null outside one. */
				private String[] alarm;

				/** The message text of the current alarm. */
				private StringBuilder message;

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("alarm")) {
						alarm = new String[] { attributes.getValue("type"), null, null, null };
						message = new StringBuilder();
					} else if (qName.equals("location") && alarm != null && alarm[2] == null) {
						alarm[2] = attributes.getValue("file");
						alarm[3] = attributes.getValue("line");
					}
				}

				/** {@inheritDoc} */
				@Override
				public void characters(char[] characters, int start, int length) {
					if (message != null) {
						message.append(characters, start, length);
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("alarm") && alarm != null) {
						alarm[1] = message.toString().trim();
						if (alarm[2] != null) {
							alarms.add(alarm);
						}
						alarm = null;
						message = null;
					}
				}
			});
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error parsing Astree report: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() throws StorageException {
		for (String[] alarm : alarms) {
			Optional<String> uniformPath = resolvePath(alarm[2]);
			if (!uniformPath.isPresent()) {
				getLogger().warn("Ignored Astree alarm for unknown file: " + alarm[2]);
				continue;
			}
			int line = alarm[3] == null ? 1 : Integer.parseInt(alarm[3]);
			addFindingForPath(uniformPath.get(), createLineFinding(line, uniformPath.get(), alarm[0], CATEGORY,
					alarm[1].isEmpty() ? alarm[0] : alarm[1]));
		}
	}
}
