package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This class provides information about recently active users.
 */
@ASolmeRioService(id = "user-activity-history", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns historical information about active users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<UserActivity>", description = "Returns user activity statistics.")
public class UserLastActivityService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The permission check comes before the method check and before any index read.
		getPermissions().checkViewSystemStatus();
		query.checkMethod(EHttpMethod.GET);

		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class, null);
		// There is one timestamp per index entry, so each entry counts at most once per period.
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();

		List<UserActivity> result = new ArrayList<>();
		// One result per REPORT_DURATIONS pair, in the same order. The first element is the label
		// and the second the duration in milliseconds.
		for (int i = 0; i < ServiceLoadService.REPORT_DURATIONS.size(); i++) {
			result.add(calculateActiveUsers(ServiceLoadService.REPORT_DURATIONS.getFirst(i),
					ServiceLoadService.REPORT_DURATIONS.getSecond(i), lastActivityTimestamps));
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Calculates the user activity within the given duration (in milliseconds)
	 * before now.
	 */
	private static UserActivity calculateActiveUsers(String since, long durationInMilliseconds,
			List<Long> lastActivityTimestamps) {
		return new UserActivity(since, calculateActiveUsers(durationInMilliseconds, lastActivityTimestamps));
	}

	/** Calculates the number of users with recent activities. */
	public static int calculateActiveUsers(long durationInMilliseconds, List<Long> lastActivityTimestamps) {
		// Example: now 1,000,000 and duration 60,000 give a threshold of 940,000. A timestamp
		// equal to the threshold is not counted, because the filter uses >.
		long threshold = System.currentTimeMillis() - durationInMilliseconds;
		// The stream's long count is narrowed to int.
		final int count = (int) lastActivityTimestamps.stream().mapToLong(x -> x).filter(x -> x > threshold).count();
		return count;
	}

	/** Contains information about active users for a specific period since the current time. */
	public static class UserActivity {

		/** The label of the period. */
		private final String since;

		/** The number of active users. */
		private final int count;

		/** Constructor. */
		public UserActivity(String since, int count) {
			this.since = since;
			this.count = count;
		}

		/** Returns the label of the period. */
		public String getSince() {
			return since;
		}

		/** Returns the count of users. */
		public int getCount() {
			return count;
		}
	}

}
