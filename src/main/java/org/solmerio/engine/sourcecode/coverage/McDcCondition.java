package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/**
 * A condition of a decision for modified condition/decision coverage (MC/DC), with whether the
 * tests showed its independent effect on the decision.
 */
public class McDcCondition implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Whether the MC/DC criterion holds for the condition. */
	private final boolean fulfilled;

	/** The condition's text. */
	private final String condition;

	/** Constructor. */
	public McDcCondition(boolean fulfilled, String condition) {
		this.fulfilled = fulfilled;
		this.condition = condition;
	}

	/** Returns whether the MC/DC criterion holds for the condition. */
	public boolean isFulfilled() {
		return fulfilled;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return condition + (fulfilled ? ": fulfilled" : ": not fulfilled");
	}
}
