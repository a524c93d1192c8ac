/*
 * Privileged trigger that scans the global session index and deletes each token whose stored
 * expiry is missing or earlier than one day after now.
 */
package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Trigger for periodically cleaning up session index */
public class OutdatedSessionCleanupTrigger extends PrivilegedTriggerBase {

	/** Removes all sessions without expiry or expiring before the computed timestamp. */
	public void execute() throws StorageException {
		// Example: with now at T, an entry expiring at T plus 12 hours is deleted, while one
		// expiring at T plus 2 days is kept.
		long deleteTimestamp = DateUtils.getNow().getTime() + DateUtils.daysToMilliseconds(1);
		SessionIndex sessionIndex = IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(SessionIndex.class, null);
		PairList<String, Long> allEntries = sessionIndex.getAllEntries();

		List<String> tokensToDelete = new ArrayList<>();

		for (int i = 0; i < allEntries.size(); i++) {
			Long expires = allEntries.getSecond(i);
			if (expires == null || expires < deleteTimestamp) {
				tokensToDelete.add(allEntries.getFirst(i));
			}
		}

		// The call is skipped only when the index is empty; with entries but nothing to delete, it
		// runs with an empty list.
		if (!allEntries.isEmpty()) {
			sessionIndex.removeValues(tokensToDelete);
		}
	}
}
