package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents a log for a processor.
 * 
 */
public class DetailedWorkerLog extends DetailedLogEntryBase {

	/** Version number used by serialization. */
	private static final long serialVersionUID = 1L;

	/** State of the processor at the end of the execution. */
	private final EInstanceState processorState;

	/**
	 * Keys which were added or changed and were the input of the execution of
	 * this log.
	 */
	private final List<String> inputDeltaAddedChangedKeys = new ArrayList<String>();

	/** Same as above, for deleted keys. */
	private final List<String> inputDeltaDeletedKeys = new ArrayList<String>();

	/**
	 * Create new object.
	 * 
	 * @param loggingEvents
	 *            logging event collection.
	 * @param processorState
	 *            the state of the processor.
	 * @param inputDeltasList
	 *            the input deltas for the processor for this log.
	 */
	public DetailedWorkerLog(long timestamp,
			Collection<LoggingEventTransport> loggingEvents,
			EInstanceState processorState, List<KeyDelta> inputDeltasList) {
		super(timestamp, loggingEvents);
		// Stored exactly as given, including null.
		this.processorState = processorState;

		// A null delta list is accepted and leaves both key lists empty.
		if (inputDeltasList != null) {
			for (KeyDelta inputDelta : inputDeltasList) {
				// Keys of all deltas are appended in list order. A key named by several deltas
				// appears several times. A key added in one delta and deleted in another ends up
				// in both lists.
				this.inputDeltaAddedChangedKeys.addAll(inputDelta
						.getAddedOrChangedKeysAsStrings());
				this.inputDeltaDeletedKeys.addAll(inputDelta
						.getDeletedKeysAsStrings());
			}
		}
	}

	/** Return logging event collection. */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

	/** Returns the state of the processor at the end of this log's execution. */
	public EInstanceState getProcessorState() {
		return processorState;
	}
}
