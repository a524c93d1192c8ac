package com.melnevo.index.backup;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;

/**
 * A summary log of a backup import.
 * <p>
 * This class is not thread-safe. Access to instances must be synchronized by the callers.
 */
public class BackupImportSummary extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Whether a message regarding an unconfigured check was already logged. */
	@XStreamOmitField
	private boolean loggedUnconfiguredCheck = false;

	/** Constructor. */
	public BackupImportSummary(long timestamp) {
		// The summary starts with an empty event list, and every add method appends to it.
		super(timestamp, new ArrayList<>());
	}

	/** Adds a new logging event. */
	public void addLoggingEvent(LoggingEventTransport loggingEvent) {
		this.loggingEvents.add(loggingEvent);
	}

	/** Adds an info-log entry. */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/** Adds an error-log entry. */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	/** Adds a warning-log entry. */
	public void warn(String message) {
		addLoggingEvent(message, ELogLevel.WARN);
	}

	/** Helper method to add a new {@link LoggingEventTransport} to this log entry. */
	private void addLoggingEvent(String message, ELogLevel logLevel) {
		// Each event is stamped with the summary's own timestamp, not with the time the event was
		// added.
		addLoggingEvent(new LoggingEventTransport("Backup import", message, logLevel, getTimestamp()));
	}

	/**
	 * Logs a warning message about an unconfigured check in the given analysis profile. The
	 * introductory message is only logged before the first such check.
	 */
	public void logUnconfiguredCheck(String analysisProfile, String checkReadableName) {
		// The introductory warning is added only before the first unconfigured check of this
		// instance. The flag is excluded from XStream serialization, so an instance read back
		// starts with it false.
		if (!loggedUnconfiguredCheck) {
			loggedUnconfiguredCheck = true;
			warn("The backup contains analysis profiles that were last edited with an older version of Melnevo. " +
					"There are new checks available in this version that could be enabled in the imported analysis" +
					" profiles. Following is a list of new checks that could be enabled (via Projects -> Analysis " +
					"Profiles).");
		}
		warn("New check available for analysis profile '" + analysisProfile + "': " +
				checkReadableName);
	}

}
