package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/**
 * Base class of coverage probes: what a coverage tool measured at one line, counted as coverable
 * and covered events.
 */
public abstract class CoverageProbeBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The 1-based line. */
	private int line;

	/** Constructor. */
	protected CoverageProbeBase(int line) {
		this.line = line;
	}

	/** Returns the 1-based line. */
	public int getLine() {
		return line;
	}

	/** Sets the 1-based line (e.g. after adjusting it to changed code). */
	public void setLine(int line) {
		this.line = line;
	}

	/** Returns the number of coverable events of the probe. */
	public abstract int getCoverableCount();

	/** Returns the number of covered events of the probe. */
	public abstract int getCoveredCount();
}
