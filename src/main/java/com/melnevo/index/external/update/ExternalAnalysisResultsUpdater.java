package com.melnevo.index.external.update;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * The trigger that the core configuration schedules after the {@link ExternalAnalysisResultsPersister}. The persister
 * already writes the uploaded results into the indexes and the code names no input, output or further work of this
 * trigger (see README), so it changes nothing.
 */
@ASolmeRioProcessor(description = "Runs after the external analysis results were persisted.")
public class ExternalAnalysisResultsUpdater extends SolmeRioProcessorBase {

	/** {@inheritDoc} */
	@Override
	public Void process() {
		return null;
	}
}
