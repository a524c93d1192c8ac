package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Hints for the worker running a job: the stores written by the job whose deltas are read by some
 * trigger (for other stores no delta needs to be recorded).
 */
public class JobExecutionHints implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The names of the stores whose deltas are needed. */
	private final ArrayList<String> requiredDeltas;

	/** Constructor. */
	public JobExecutionHints(Collection<String> requiredDeltas) {
		this.requiredDeltas = new ArrayList<>(requiredDeltas);
	}

	/** Returns the names of the stores whose deltas are needed. */
	public List<String> getRequiredDeltas() {
		return Collections.unmodifiableList(requiredDeltas);
	}
}
