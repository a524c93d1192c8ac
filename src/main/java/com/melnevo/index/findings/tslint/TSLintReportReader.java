package com.melnevo.index.findings.tslint;

import com.melnevo.index.findings.CheckStyleReportReaderBase;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.lib.commons.logging.ILogger;

/** Reads the findings of a TSLint report in Checkstyle format; all findings are in one group. */
public class TSLintReportReader extends CheckStyleReportReaderBase {

	/** Constructor. */
	public TSLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getGroup(String messageName) {
		return getCategory();
	}

	/** {@inheritDoc} */
	@Override
	protected String getCategory() {
		return "TSLint";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMessageForFinding(String originalMessage) {
		return originalMessage;
	}
}
