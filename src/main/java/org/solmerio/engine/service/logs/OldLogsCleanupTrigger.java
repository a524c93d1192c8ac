package org.solmerio.engine.service.logs;

import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;

/**
 * Hourly maintenance trigger that removes service, critical event and worker
 * log entries older than {@value #MAX_LOG_AGE_DAYS} days.
 */
public class OldLogsCleanupTrigger extends PrivilegedTriggerBase {

	/** The age in days after which log entries are removed. */
	private static final int MAX_LOG_AGE_DAYS = 30;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		long deleteBefore = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(MAX_LOG_AGE_DAYS);
		for (LogIndexBase<?, ?> logIndex : LogServiceUtils.getAllServiceLogIndexes(rootStorageSystemProvider)) {
			logIndex.removeEntriesBefore(deleteBefore);
		}
		for (LogIndexBase<?, ?> logIndex : LogServiceUtils.getAllCriticalEventLogIndexes(rootStorageSystemProvider)) {
			logIndex.removeEntriesBefore(deleteBefore);
		}
		for (LogIndexBase<?, ?> logIndex : LogServiceUtils.getAllWorkerLogIndexes(rootStorageSystemProvider,
				false)) {
			logIndex.removeEntriesBefore(deleteBefore);
		}
	}
}
