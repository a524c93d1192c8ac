/*
 * Answers GET requests from users allowed to view the system status with a map from period label
 * to the number of service calls that ServiceLoadIndex counted since the start of that period.
 * REPORT_DURATIONS fixes the labels and lengths once, in order; process takes one current time and
 * asks the index once per duration, so every period ends at the same moment. The LinkedHashMap
 * keeps the order of REPORT_DURATIONS in the serialized answer, hour first, month last.
 */
package org.solmerio.engine.service.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Reports the number of service calls in the last hour, day, week and month
 * (from the {@link ServiceLoadIndex}). Registered under {@code service-load}
 * (found by the service scan).
 */
@ASolmeRioService(id = "service-load", scopes = { ESolmeRioServiceScope.GLOBAL })
public class ServiceLoadService extends SolmeRioServiceBase {

	/** The durations reported, with their labels. */
	public static final PairList<String, Long> REPORT_DURATIONS = new PairList<>();

	static {
		// Counts are at minute granularity, as the index rounds down to the minute: for the hour,
		// the minute holding now minus 3,600,000 ms counts in full.
		REPORT_DURATIONS.add("Last hour", TimeUnit.HOURS.toMillis(1));
		REPORT_DURATIONS.add("Last day", TimeUnit.DAYS.toMillis(1));
		REPORT_DURATIONS.add("Last week", TimeUnit.DAYS.toMillis(7));
		// A month is fixed at 30 days, not the calendar month.
		REPORT_DURATIONS.add("Last month", TimeUnit.DAYS.toMillis(30));
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method is checked before the permission, so a POST fails on its method whoever sends
		// it.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkViewSystemStatus();
		ServiceLoadIndex index = openGlobalIndex(ServiceLoadIndex.class, null);
		long now = System.currentTimeMillis();
		Map<String, Long> callsByDuration = new LinkedHashMap<>();
		// Each call scans all stored minutes, so four durations mean four full passes over the
		// index.
		for (int i = 0; i < REPORT_DURATIONS.size(); i++) {
			callsByDuration.put(REPORT_DURATIONS.getFirst(i),
					index.countServiceCallsSince(now - REPORT_DURATIONS.getSecond(i)));
		}
		return serializeObjectToHttp(callsByDuration, query);
	}
}
