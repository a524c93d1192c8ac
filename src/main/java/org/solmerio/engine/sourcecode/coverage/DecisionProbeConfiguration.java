package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/**
 * A configuration of a simple decision reported by a coverage tool: the values of the decision's
 * conditions and whether the tests executed it.
 */
public class DecisionProbeConfiguration implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The configuration as the tool reports it. */
	private final String configuration;

	/** Whether the configuration was executed. */
	private final boolean executed;

	/** Constructor. */
	public DecisionProbeConfiguration(String configuration, boolean executed) {
		this.configuration = configuration;
		this.executed = executed;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return configuration + (executed ? ": executed" : ": not executed");
	}
}
