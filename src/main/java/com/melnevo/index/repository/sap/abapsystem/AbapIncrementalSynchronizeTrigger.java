package com.melnevo.index.repository.sap.abapsystem;

/**
 * ABAP trigger for incremental retrieval from ABAP repositories without forcing a full-synchronization. Note that a
 * fallback to full-synchronization is triggered in case the incremental update fails.
 */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	@Override
	protected boolean isFullSynchronization() {
		// Returning false lets execute retry a failed update as a full synchronization.
		return false;
	}

}
