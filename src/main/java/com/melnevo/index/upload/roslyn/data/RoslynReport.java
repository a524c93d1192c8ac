package com.melnevo.index.upload.roslyn.data;

import java.util.List;

/** Provides information on the used tool and its rules as well as raised findings. */
public class RoslynReport {

	private String version;

	/**
	 * Null until setRuns is called. getRuns hands out this list itself.
	 */
	private List<RoslynAnalysisToolRun> runs;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** Returns the list of runs. */
	public List<RoslynAnalysisToolRun> getRuns() {
		return runs;
	}

	public void setRuns(List<RoslynAnalysisToolRun> runs) {
		this.runs = runs;
	}

}
