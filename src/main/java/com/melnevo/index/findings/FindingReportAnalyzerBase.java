package com.melnevo.index.findings;

import org.solmerio.engine.index.core.PathLookupIndex;

/** Base class of the readers of finding reports of external tools, which map the report's paths to uniform paths. */
public abstract class FindingReportAnalyzerBase {

	/** Maps the paths of the report to uniform paths. */
	protected final PathLookupIndex pathLookupIndex;

	/** Constructor. */
	protected FindingReportAnalyzerBase(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}
}
