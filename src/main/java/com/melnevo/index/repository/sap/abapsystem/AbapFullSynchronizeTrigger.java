package com.melnevo.index.repository.sap.abapsystem;

/**
 * Trigger implementation for ABAP systems forcing a full synchronization independent of the state of the imported
 * bridge repositories associated with the configured SAP system.
 */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * A failure here is not retried, because execute only falls back for incremental runs.
	 */
	@Override
	protected boolean isFullSynchronization() {
		return true;
	}

}
