package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** The progress of the analysis of a commit: the work done and the work still open. */
public class RevisionAnalysisProgress implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The work done. */
	private final double workDone;

	/** The work open. */
	private final double workOpen;

	/** Constructor. */
	public RevisionAnalysisProgress(CommitDescriptor commit, double workDone, double workOpen) {
		this.commit = commit;
		this.workDone = workDone;
		this.workOpen = workOpen;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the work done. */
	public double getWorkDone() {
		return workDone;
	}

	/** Returns the work open. */
	public double getWorkOpen() {
		return workOpen;
	}
}
