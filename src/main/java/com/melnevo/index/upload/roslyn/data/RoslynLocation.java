package com.melnevo.index.upload.roslyn.data;

/** A region and file a finding is located in. */
public class RoslynLocation {

	/**
	 * Either location may be null; getResultLocation chooses between them.
	 */
	private RoslynPhysicalLocation analysisTarget;

	private RoslynPhysicalLocation resultFile;

	/** Returns path to the analyzed file. */
	public RoslynPhysicalLocation getAnalysisTarget() {
		return analysisTarget;
	}

	public void setAnalysisTarget(RoslynPhysicalLocation analysisTarget) {
		this.analysisTarget = analysisTarget;
	}

	/** Returns the path to where the finding is located at. */
	public RoslynPhysicalLocation getResultFile() {
		return resultFile;
	}

	public void setResultFile(RoslynPhysicalLocation resultFile) {
		this.resultFile = resultFile;
	}

	/**
	 * Returns where the finding is located at, i.e. {@link #getResultFile} if that
	 * is set or {@link #getAnalysisTarget} otherwise.
	 */
	public RoslynPhysicalLocation getResultLocation() {
		// A set resultFile always wins and analysisTarget is only the fallback. If both are null,
		// the result is null.
		if (resultFile == null) {
			return analysisTarget;
		}
		return resultFile;
	}
}
