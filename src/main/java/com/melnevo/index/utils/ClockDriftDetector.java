package com.melnevo.index.utils;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Registers a timer that regularly sends a message containing the current time
 * on all nodes of a Melnevo cluster. Receiving nodes log an error if they
 * detect a time drift to another machine above {@link #THRESHOLD_MILLIS}.
 */
public class ClockDriftDetector {

	private static final Logger LOGGER = Logger.getLogger(ClockDriftDetector.class);
	private static final String CHANNEL = "clock-drift";
	private static final long THRESHOLD_MILLIS = 2000;

	/**
	 * Starts the timer and registers the handler for receiving the clock drift
	 * messages of other cluster nodes.
	 */
	public static void setup(IMessageBroker messageBroker) {
		messageBroker.registerListener(CHANNEL, ClockDriftDetector::handleClockDriftMessage);
		// The timer is a daemon, so it never keeps the JVM alive. Each message has the form
		// "processId:millis".
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				messageBroker.sendMessage(CHANNEL, ProcessIdManager.getProcessId() + ":" + System.currentTimeMillis());
			}
		}, /* start immediately */ 0, /* repeat every 10 minutes */ DateUtils.minutesToMilliseconds(10));
	}

	/** Receives messages sent by other nodes and checks the clock drift. */
	private static void handleClockDriftMessage(String message) {
		// The limit of 2 keeps any further colons in the time part. Such a message then fails to
		// parse and is logged as malformed.
		String[] parts = message.split(":", 2);
		String myProcessId = ProcessIdManager.getProcessId();
		String remoteProcessId = parts[0];
		if (Objects.equals(myProcessId, remoteProcessId)) {
			// Technically we do not need to filter this out, because it always has a drift of
			// 0, but we filter it out here anyways as even though it should not "cost" much
			// performance it might not be worth it.
			return;
		}
		try {
			long remoteTime = Long.parseLong(parts[1]);
			// Drift is measured against the local time on receipt, so delivery delay also counts
			// as drift. E.g. a message 2500 ms old is logged as an error, one 1500 ms old is not.
			if (Math.abs(System.currentTimeMillis() - remoteTime) > THRESHOLD_MILLIS) {
				LOGGER.error("Detected clock drift in the system between me (" + myProcessId + ") and "
						+ remoteProcessId + " of "
						+ Math.abs(System.currentTimeMillis() - remoteTime) + "ms");
			}
		} catch (NumberFormatException e) {
			LOGGER.warn("Malformed clock drift message received: " + message);
		}
	}
}
