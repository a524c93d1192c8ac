package org.solmerio.engine.index.run.progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the analysis progress of a project as published by the scheduler: the
 * revisions in analysis with their done and open work, and the analysis state.
 */
@AIndex(name = "analysis-progress")
public class AnalysisProgressIndex extends SerializationBasedValueIndexBase<Serializable>
		implements IProjectIndex {

	/** Key of the progress list. */
	private static final String PROGRESS_KEY = "progress";

	/** Key of the state of the progress recorder. */
	private static final String RECORDER_STATE_KEY = "recorder-state";

	/** Key of the analysis state. */
	private static final String ANALYSIS_STATE_KEY = "analysis-state";

	/** Constructor. */
	public AnalysisProgressIndex(IStore store) {
		super(store);
	}

	/** Stores the progress of the revisions in analysis and the state of the progress recorder. */
	public void setProgress(List<RevisionAnalysisProgress> progress, String recorderState)
			throws StorageException {
		setValue(PROGRESS_KEY, new ArrayList<>(progress));
		setValue(RECORDER_STATE_KEY, recorderState);
	}

	/** Returns the progress of the revisions in analysis. */
	@SuppressWarnings("unchecked")
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		List<RevisionAnalysisProgress> progress = (List<RevisionAnalysisProgress>) getValue(PROGRESS_KEY);
		if (progress == null) {
			return new ArrayList<>();
		}
		return progress;
	}

	/** Stores the analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		setValue(ANALYSIS_STATE_KEY, state);
	}

	/** Returns the analysis state; a project without published progress is in its initial analysis. */
	public EAnalysisState getAnalysisState() throws StorageException {
		EAnalysisState state = (EAnalysisState) getValue(ANALYSIS_STATE_KEY);
		if (state == null) {
			return EAnalysisState.INITIAL_ANALYSIS;
		}
		return state;
	}
}
