package com.melnevo.index.models.rhapsody;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * The trigger for the content of Rhapsody models that the core configuration schedules as additional input format.
 * The code holds no reader, format, index or language for Rhapsody models (see README), so it adds no content.
 */
@ASolmeRioProcessor(description = "Synchronizes the content of Rhapsody models.")
public class RhapsodyContentSynchronizer extends SolmeRioProcessorBase {

	/** {@inheritDoc} */
	@Override
	public Void process() {
		return null;
	}
}
