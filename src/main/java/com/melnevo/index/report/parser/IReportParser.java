package com.melnevo.index.report.parser;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface for parsing report data and converting them into uniform path
 * findings, which can later be extracted and saved in the final format.
 */
public interface IReportParser {

	/** Initializes the report parser with external dependencies. */
	void init(ILogger logger, PathLookupIndex pathLookupIndex, TypeIndex typeIndex);

	/** Parses the given report, optionally together with the path of the report. */
	void parse(String report, Optional<String> reportPath) throws ReportParserException;

	/** See {@link #parse(String, Optional)}. */
	default void parse(String report) throws ReportParserException {
		// Convenience overload for parsers that do not need the report path. Parsers that require
		// a path, such as CodeInspectorJsonParser, fail with ReportParserException when called
		// this way.
		parse(report, Optional.empty());
	}

	/** Returns the import infos for the findings collected by the parser. */
	ExternalAnalysisImportInfos getInfos(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex)
			throws ReportParserException;

	/** Implementations must ensure the necessary analyses/tools are enabled for the respective formats. */
	void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException;
}
