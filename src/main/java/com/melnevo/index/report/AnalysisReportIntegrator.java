/*
 * Turns each added or changed report in the report-content index into external analysis infos and
 * writes them to the parsed-report index under the report's path, and removes entries for deleted
 * reports. The framework supplies the field parameters and the report-content index with its
 * delta. process then reads the delta, parses each changed report with a parser chosen by its
 * format, and stamps line coverage with the commit timestamp. A report whose parsing fails is
 * logged and left out, so any earlier parsed entry for that path stays in place.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Parses all incoming reports into {@link ExternalAnalysisImportInfos}.
 */
@ASolmeRioProcessor(description = "Integrates analysis reports from the ReportContentIndex.")
public class AnalysisReportIntegrator extends SolmeRioProcessorBase {

	/** Index used for accessing the report content delta. */
	private ReportContentIndex reportContentIndex;

	/** Key delta of the report content index. */
	private KeyDelta reportContentDelta;

	/** The commit to integrate the report to. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Path lookup index. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** Type index. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index")
	public TypeIndex typeIndex;

	/** Token element index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex tokenElementIndex;

	/** Binary element index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index")
	public BinaryElementIndex binaryElementIndex;

	/** Index of all parsed reports. */
	@ASolmeRioFieldParameter(parameter = "parsed-report-content", attribute = "rw-index")
	public ParsedReportIndex parsedReportIndex;

	/** Sets the report-content parameter. */
	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(@ASolmeRioAttribute(name = "r-index") ReportContentIndex index,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.reportContentIndex = index;
		this.reportContentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		// The contents list is read by position alongside changedPaths, so the loop below assumes
		// getValues returns one content per requested key, in the same order.
		List<ReportContentIndex.ReportContent> contents = reportContentIndex.getValues(changedPaths);

		PairList<String, ExternalAnalysisImportInfos> parsedReports = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			// parseReport adds to parsedReports only on success, so this list can end up shorter
			// than changedPaths.
			parseReport(changedPaths.get(i), contents.get(i), parsedReports);
		}

		// Removal is skipped when nothing was deleted, so the index is not called with an empty
		// key list.
		if (!reportContentDelta.getDeletedKeys().isEmpty()) {
			parsedReportIndex.removeValues(reportContentDelta.getDeletedKeysAsStrings());
		}

		if (!parsedReports.isEmpty()) {
			// All successfully parsed reports are written in one batch after the loop rather than
			// one call per report.
			parsedReportIndex.setValues(parsedReports);
		}
		return null;
	}

	/**
	 * Parses the given report and stores the resulting infos. The import
	 * timestamp of all coverages is set to this commit.
	 */
	private void parseReport(String reportPath, ReportContentIndex.ReportContent reportContent,
			PairList<String, ExternalAnalysisImportInfos> parsedReports) {
		IReportParser parser = ReportParserFactory.createParser(reportContent.getFormat());
		// A fresh parser is created for every report, and init must run before parse so the parser
		// has the logger and lookup indexes.
		parser.init(getLogger(), pathLookupIndex, typeIndex);
		try {
			parser.parse(reportContent.getContent(), Optional.of(reportPath));
			ExternalAnalysisImportInfos infos = parser.getInfos(tokenElementIndex, binaryElementIndex);
			for (ExternalAnalysisImportInfoLineCoverage info : infos
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				// Overwrites whatever timestamp the parser set, so each coverage entry is dated by
				// the commit being processed.
				info.getData().setTimestamp(commit.getTimestamp());
			}

			parsedReports.add(reportPath, infos);
		} catch (ReportParserException e) {
			// Only ReportParserException is caught here, so the remaining reports in the same
			// delta are still parsed and stored.
			getLogger().error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
		}
	}
}
