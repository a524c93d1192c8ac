package org.solmerio.engine.dotnet.coverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.logging.ILogger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML coverage reports of the Microsoft code coverage tools (CoverageDSPriv): "Lines"
 * records (LnStart, LnEnd, Coverage 0 = covered, 1 = partially covered, 2 = not covered,
 * SourceFileID) and the "SourceFileNames" table.
 */
public class MSCoverageAnalyzer {

	/** The SAX handler collecting the line coverage of a report. */
	public static class MSCoverageLineCoverageHandler extends DefaultHandler {

		/** The retriever to store the coverage in. */
		private final LineCoverageInfoRetriever retriever;

		/** The logger. */
		private final ILogger logger;

		/** The values of the current record (element name to text). */
		private final Map<String, String> record = new HashMap<>();

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** The line records read: start, end, coverage, file id. */
		private final List<String[]> lines = new ArrayList<>();

		/** The file names by file id. */
		private final Map<String, String> fileNames = new HashMap<>();

		/** Constructor. */
		public MSCoverageLineCoverageHandler(LineCoverageInfoRetriever retriever, ILogger logger) {
			this.retriever = retriever;
			this.logger = logger;
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (qName.equals("Lines") || qName.equals("SourceFileNames")) {
				record.clear();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("Lines")) {
				lines.add(new String[] { record.get("LnStart"), record.get("LnEnd"), record.get("Coverage"),
						record.get("SourceFileID") });
			} else if (qName.equals("SourceFileNames")) {
				fileNames.put(record.get("SourceFileID"), record.get("SourceFileName"));
			} else {
				record.put(qName, text.toString().trim());
			}
		}

		/** Stores the coverage of the lines read into the retriever. */
		public void storeCoverageInfo() {
			for (String[] line : lines) {
				String fileName = fileNames.get(line[3]);
				if (fileName == null || line[0] == null || line[2] == null) {
					logger.warn("Coverage record without line or known source file: file id " + line[3]);
					continue;
				}
				ELineCoverage coverage;
				switch (line[2]) {
				case "0":
					coverage = ELineCoverage.FULLY_COVERED;
					break;
				case "1":
					coverage = ELineCoverage.PARTIALLY_COVERED;
					break;
				default:
					coverage = ELineCoverage.NOT_COVERED;
					break;
				}
				int start = Integer.parseInt(line[0]);
				int end = line[1] == null ? start : Integer.parseInt(line[1]);
				for (int lineNumber = start; lineNumber <= end; lineNumber++) {
					retriever.retrieve(fileName).addLineCoverage(lineNumber, coverage);
				}
			}
		}
	}
}
