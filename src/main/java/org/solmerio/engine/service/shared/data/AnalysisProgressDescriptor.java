package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;

/**
 * The analysis progress of a commit, with the repository log entry of the
 * commit (null if the log holds none).
 */
public class AnalysisProgressDescriptor implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The progress of the analysis of the commit. */
	private final RevisionAnalysisProgress progress;

	/** The repository log entry of the commit (may be null). */
	private final RepositoryLogEntry logEntry;

	/** Constructor. */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress progress, RepositoryLogEntry logEntry) {
		this.progress = progress;
		this.logEntry = logEntry;
	}
}
