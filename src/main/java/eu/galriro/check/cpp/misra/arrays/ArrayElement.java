package eu.galriro.check.cpp.misra.arrays;

/**
 * An element of an array being initialized: how often and whether by a designator it was set.
 */
public class ArrayElement {

	/** The number of initializations. */
	private int initializations = 0;

	/** Whether the last initialization used a designator (<code>[i] = x</code>). */
	private boolean designated = false;

	/** Counts one initialization, made with or without designator. */
	public void increase(boolean designated) {
		initializations++;
		this.designated = designated;
	}

	/** Returns whether the element was initialized more than once. */
	public boolean isMultiplyInitialized() {
		return initializations > 1;
	}

	/** Returns whether the element was initialized by a designator. */
	public boolean isDesignated() {
		return designated;
	}
}
