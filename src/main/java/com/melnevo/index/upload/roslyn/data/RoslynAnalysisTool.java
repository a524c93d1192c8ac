package com.melnevo.index.upload.roslyn.data;

/** The tool (compiler with analyzers) that produced a run of a Roslyn report. */
public class RoslynAnalysisTool {

	/** The name of the tool. */
	private String name;

	/** The version of the tool. */
	private String version;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the version. */
	public String getVersion() {
		return version;
	}
}
