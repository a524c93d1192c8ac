package com.melnevo.service.upload.parser;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface offering basic operations to parse report data and convert it to
 * {@link ExternalAnalysisImportInfos} that can then be used to import.
 * <p/>
 * Implementations must be sure to start with a clean state when
 * {@link #parse(String)} and {@link #setLogger(ILogger)} are called to
 * allow for re-use of instances.
 */
public interface IReportParser {

	/**
	 * Sets the logger to be used in further steps of this processor.
	 * 
	 * @param logger
	 *            the logger to set
	 */
	void setLogger(ILogger logger);

	/**
	 * Parses the given report into a data structure suited for transformation into
	 * import infos.
	 * @throws ReportParserException in case of problems during parsing.
	 */
	void parse(String reportData) throws ReportParserException;

	/**
	 * Generates {@link ExternalAnalysisImportInfos} using the provided indexes.
	 * 
	 * @param pathLookupIndex holds translations for paths
	 * @param tokenElementIndex holds infos about files from path
	 * @return the import infos for the given parsed instance
	 * @throws ReportParserException if there are import errors
	 */
	ExternalAnalysisImportInfos getInfos(PathLookupIndex pathLookupIndex, TokenElementIndex tokenElementIndex)
			throws ReportParserException;

}
