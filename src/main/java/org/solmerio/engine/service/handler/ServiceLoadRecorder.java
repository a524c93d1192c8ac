package org.solmerio.engine.service.handler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Records the service calls of the last minutes in memory, for the current
 * load shown in the system info.
 */
public class ServiceLoadRecorder {

	/** The time span in which a user who called a service counts as active. */
	private static final long ACTIVE_USER_SPAN_MILLIS = TimeUnit.MINUTES.toMillis(5);

	/** One minute. */
	private static final long MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

	/** The singleton instance. */
	private static final ServiceLoadRecorder INSTANCE = new ServiceLoadRecorder();

	/** The recorded calls, oldest first. */
	private final Deque<ServiceCall> calls = new ArrayDeque<>();

	/** Constructor. */
	private ServiceLoadRecorder() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static ServiceLoadRecorder getInstance() {
		return INSTANCE;
	}

	/** Records a call of the given user (null if anonymous) started at the given time. */
	public synchronized void recordServiceCall(String username, long startTime) {
		calls.addLast(new ServiceCall(username, startTime));
		while (!calls.isEmpty() && calls.getFirst().startTime < startTime - ACTIVE_USER_SPAN_MILLIS) {
			calls.removeFirst();
		}
	}

	/** Returns the number of users who called a service in the last five minutes. */
	public synchronized int getActiveUsers() {
		long since = System.currentTimeMillis() - ACTIVE_USER_SPAN_MILLIS;
		Set<String> users = new HashSet<>();
		for (ServiceCall call : calls) {
			if (call.startTime >= since && call.username != null) {
				users.add(call.username);
			}
		}
		return users.size();
	}

	/** Returns the number of service calls in the last minute. */
	public synchronized int getServiceCallsPerMinute() {
		long since = System.currentTimeMillis() - MINUTE_MILLIS;
		int count = 0;
		for (ServiceCall call : calls) {
			if (call.startTime >= since) {
				count++;
			}
		}
		return count;
	}

	/** A recorded service call. */
	private static class ServiceCall {

		/** The user, or null if anonymous. */
		private final String username;

		/** The start of the call. */
		private final long startTime;

		/** Constructor. */
		private ServiceCall(String username, long startTime) {
			this.username = username;
			this.startTime = startTime;
		}
	}
}
