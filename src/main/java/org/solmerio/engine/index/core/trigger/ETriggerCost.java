package org.solmerio.engine.index.core.trigger;

/** The expected cost of running a trigger once, used for the analysis progress. */
public enum ETriggerCost {

	/** A trigger that finishes quickly. */
	CHEAP(1),

	/** A trigger that takes long. */
	EXPENSIVE(10);

	/** The cost as a number. */
	private final int cost;

	/** Constructor. */
	private ETriggerCost(int cost) {
		this.cost = cost;
	}

	/** Returns the cost as a number. */
	public int getCost() {
		return cost;
	}
}
