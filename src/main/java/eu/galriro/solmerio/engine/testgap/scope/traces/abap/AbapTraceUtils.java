package eu.galriro.solmerio.engine.testgap.scope.traces.abap;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.csv.CSVEnumParser;
import org.solmerio.engine.resource.csv.CSVParserBase;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Utility methods for performing tasks related to ABAP scope.
 */
public class AbapTraceUtils {

	/** Columns of profiler report */
	private enum EColumns {
		/**
		 * CSV reports read only READ_COLUMNS; the XML path in readExecutionCounts also reads
		 * PB_CNT_CUM.
		 */
		PROGNAME, OBJTYPE, OBJNAME, TYPE, NAME, CLASS, PB_CNT_CUM, PB_RBX_CUM,
		PB_CNT_CUR, PB_RBX_CUR
	}

	/**
	 * Columns that are read from a profiler report to extract code element
	 * boundaries from
	 */
	private static final EnumSet<EColumns> READ_COLUMNS = EnumSet.of(EColumns.OBJNAME, EColumns.CLASS, EColumns.TYPE,
			EColumns.NAME);

	/** parses the method ids from the profiler report */
	public static Set<ScovIdFeature> readMethodIds(ITextElement report) throws SolmeRioException {
		// Empty files are allowed, so an empty report gives an empty set instead of an error.
		CSVEnumParser<EColumns> parser = new CSVEnumParser<>(EColumns.class, READ_COLUMNS,
				new CSVParserBase.Configuration().setAllowEmptyFiles(true));

		parser.parseAndWrapExceptions(new StringReader(report.getTextContent()));

		// Records that yield equal features collapse into one set entry.
		return parser.stream().map(AbapTraceUtils::createFeature).collect(Collectors.toSet());
	}

	/** Creates a {@link ScovIdFeature} from a profiler record. */
	private static ScovIdFeature createFeature(Map<EColumns, String> record) {
		// TYPE fills the block type slot, and the constructor strips a trailing ':' part from
		// NAME.
		return new ScovIdFeature(record.get(EColumns.OBJNAME), record.get(EColumns.CLASS), record.get(EColumns.TYPE),
				record.get(EColumns.NAME));
	}

	/** parses the cumulated execution counts from the profiler report */
	public static Map<ScovIdFeature, Long> readExecutionCounts(String xmlContent) throws SolmeRioException {
		// Each "item" element is read as one row.
		AbapTableDumpXmlHandler<EColumns> parser = new AbapTableDumpXmlHandler<>(EColumns.class, "item");
		try {
			XMLUtils.parseSAX(xmlContent, parser);
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Unable to parse report", e);
		}

		Map<ScovIdFeature, Long> entries = new HashMap<>();

		for (Map<EColumns, String> row : parser.getRecords()) {
			// A missing or non-numeric count throws NumberFormatException, which is not turned
			// into a SolmeRioException.
			long count = Long.parseLong(row.get(EColumns.PB_CNT_CUM));
			// Rows for the same feature are summed, e.g. counts 3 and 4 give 7.
			entries.merge(createFeature(row), count, Long::sum);
		}

		return entries;
	}

}
