package com.melnevo.index.upload.roslyn.data;

import java.util.List;
import java.util.Map;

/** A run of an analysis tool. */
public class RoslynAnalysisToolRun {

	private RoslynAnalysisTool tool;

	private List<RoslynResult> results;

	private Map<String, RoslynRule> rules;

	/** Returns the tool that produced this result. */
	public RoslynAnalysisTool getTool() {
		return tool;
	}

	public void setTool(RoslynAnalysisTool tool) {
		this.tool = tool;
	}

	/** Returns the list of findings. */
	public List<RoslynResult> getResults() {
		return results;
	}

	/**
	 * Returns the stored map itself rather than a copy, so changes made by a caller affect this
	 * run.
	 */
	public Map<String, RoslynRule> getRules() {
		return rules;
	}

	public void setResults(List<RoslynResult> results) {
		this.results = results;
	}

}
