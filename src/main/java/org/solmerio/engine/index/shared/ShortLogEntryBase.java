package org.solmerio.engine.index.shared;

/**
 * Base class for the short form of a log entry (worker, service, critical event logs): when it
 * happened and how many warnings and errors were logged.
 */
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The number of errors. */
	private final int errorCount;

	/** The number of warnings. */
	private final int warningCount;

	/** Constructor. */
	protected ShortLogEntryBase(long timestamp, int errorCount, int warningCount) {
		super(timestamp);
		this.errorCount = errorCount;
		this.warningCount = warningCount;
	}

	/** Returns the number of warnings. */
	public int getWarningCount() {
		return warningCount;
	}

	/** Returns the number of errors. */
	public int getErrorCount() {
		return errorCount;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getTimestamp() + " (" + warningCount + " warnings, " + errorCount + " errors)";
	}
}
