package org.solmerio.engine.index.run;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base class for providing status information for cloud instances. Keeps track of the
 * busy and waiting time.
 */
public abstract class ProcessStatusBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The observed busy and waiting durations in milliseconds. */
	private static final long OBSERVED_DURATION_MILLIS = 10000L;

	/** The timestamp of the last status update. */
	private long lastRefreshed = DateUtils.getNow().getTime();

	/**
	 * Durations of continuous periods during which the instance is busy. In
	 * millisecond and in reverse order (i.e. the first element of the queue
	 * represents the last period in which the instance was busy).
	 */
	@XStreamOmitField
	/* package */ transient Deque<Long> phaseDurations = new LinkedList<>();

	/**
	 * {@link #isInBusyPhase} of the last period in {@link #phaseDurations}.
	 */
	@XStreamOmitField
	private transient boolean lastIsBusy = false;

	/**
	 * Indicates whether we are currently in a busy phase (just a cache for
	 * {@link #beginBusyPhase()} and {@link #beginWaitingPhase()} for adding to
	 * {@link #phaseDurations}.
	 */
	@XStreamOmitField
	private transient boolean isInBusyPhase = false;

	/** Total busy time for the observed duration in milliseconds. */
	private long busyTimeMillis = 0;

	/** Total waiting time for the observed duration in milliseconds. */
	private long waitingTimeMillis = 0;

	/**
	 * The start of the current busy or waiting phase in milliseconds. A value <= 0
	 * means the time has not been initiated yet.
	 */
	@XStreamOmitField
	private transient long currentStartTime = 0;

	/** Creates an empty status object. */
	protected ProcessStatusBase() {
		// currentStartTime is still 0 here, so this call only records the start time.
		storeTimeAndUpdate();
	}

	/**
	 * Copy constructor, not using clone, to quickly copy the current status.
	 *
	 * @param source
	 *            Source to copy from, must not be null.
	 */
	protected ProcessStatusBase(ProcessStatusBase source) {
		// currentStartTime is not copied. The copy starts its open phase now, and totals are
		// recomputed from the copied phase list.
		lastRefreshed = source.lastRefreshed;
		busyTimeMillis = source.busyTimeMillis;
		waitingTimeMillis = source.waitingTimeMillis;
		lastIsBusy = source.lastIsBusy;
		isInBusyPhase = source.isInBusyPhase;
		phaseDurations.addAll(source.phaseDurations);
		storeTimeAndUpdate();
	}

	/** Returns the timestamp of the last update. */
	public Date getLastRefreshed() {
		return new Date(lastRefreshed);
	}

	/** Returns the busy time in milliseconds. */
	public long getBusyTimeMillis() {
		return busyTimeMillis;
	}

	/** Returns the waiting time in milliseconds. */
	public long getWaitingTimeMillis() {
		return waitingTimeMillis;
	}

	/**
	 * Get the utilization, i.e. the fraction of the busy time within the observed
	 * duration (0 = never busy, 1 = busy all the time).
	 *
	 * @return 0 if no time has been recored, the busy percentage otherwise
	 */
	public double getUtilization() {
		// if no time is recorded return 0
		long overallMillis = busyTimeMillis + waitingTimeMillis;
		// Returning early avoids dividing zero by zero.
		if (overallMillis == 0) {
			return 0;
		}

		// calculate busy time in percent
		return (double) busyTimeMillis / overallMillis;
	}

	/**
	 * Update the refresh time, re-calculate busy and waiting times for the observed
	 * duration and store the current time.
	 */
	void updateLastRefreshed() {
		lastRefreshed = DateUtils.getNow().getTime();

		storeTimeAndUpdate();
	}

	/**
	 * Stores the current time and what kind of phase we are currently in and updates
	 * {@link #busyTimeMillis} and {@link #waitingTimeMillis}.
	 */
	private synchronized void storeTimeAndUpdate() {
		long currentEndTime = getCurrentTime();
		// A start time of 0 means no phase is open yet, so nothing is recorded.
		if (currentStartTime > 0) {
			long elapsedTime = currentEndTime - currentStartTime;
			// The same kind as the newest stored phase extends that entry. The isEmpty check keeps
			// pollFirst from returning null and failing on unboxing.
			if (isInBusyPhase == lastIsBusy && !phaseDurations.isEmpty()) {
				/*
				 * If the busy and waiting flags equal, we can just add the new elapsed time to
				 * the last entry of phase durations.
				 */
				phaseDurations.addFirst(elapsedTime + phaseDurations.pollFirst());
			} else if (elapsedTime > 0) {
				/*
				 * Otherwise we need to start a new time frame. It is rather unlikely, be still
				 * possible, that both start and end have the same time. We ignore this here to
				 * avoid storing phases of length 0.
				 */
				phaseDurations.addFirst(elapsedTime);
				// lastIsBusy changes only when a new entry is stored. A zero-length switch leaves
				// both the list and the flag as they were.
				lastIsBusy = isInBusyPhase;
			}
		}
		// The end of this interval is the start of the next one.
		currentStartTime = currentEndTime;
		updateBusyAndWaitingTimes();
	}

	/**
	 * Instead of using {@link System#currentTimeMillis()} we use this method to
	 * generate time stamps for testing.
	 */
	protected long getCurrentTime() {
		// This is protected so tests can supply their own clock.
		return System.currentTimeMillis();
	}

	/**
	 * Re-calculates the busy and waiting time within the observed duration from
	 * {@link #phaseDurations}, starting with the most recent phase. Phases lying
	 * completely outside the observed duration are removed.
	 */
	private synchronized void updateBusyAndWaitingTimes() {
		long busyTimeMillis = 0;
		long waitingTimeMillis = 0;

		// get first start phase
		Iterator<Long> iterator = phaseDurations.iterator();
		// Neighbouring entries always differ in kind, because equal kinds are merged. So the kind
		// only needs flipping per entry.
		boolean busy = lastIsBusy;
		while (iterator.hasNext()) {
			// Example: phases of 4000 busy, 7000 waiting and 3000 busy give 4000 busy and 6000
			// waiting. The third phase gets 0 and is removed.
			long remaining = OBSERVED_DURATION_MILLIS - waitingTimeMillis - busyTimeMillis;
			long amount = Math.min(iterator.next(), remaining);
			// Once the 10000 ms window is full, every older entry is removed. A partly counted
			// phase keeps its full length.
			if (amount <= 0) {
				iterator.remove();
			} else {
				if (busy) {
					busyTimeMillis += amount;
				} else {
					waitingTimeMillis += amount;
				}
				busy = !busy;
			}
		}

		this.busyTimeMillis = busyTimeMillis;
		this.waitingTimeMillis = waitingTimeMillis;
	}

	/** Start a new busy time frame and store values. */
	/* package */ void beginBusyPhase() {
		// The elapsed time is stored under the old flag before the phase kind switches.
		storeTimeAndUpdate();
		isInBusyPhase = true;
	}

	/** Start a new waiting time frame and store values. */
	/* package */ void beginWaitingPhase() {
		storeTimeAndUpdate();
		isInBusyPhase = false;
	}

	/**
	 * Gets called during the deserialization. Initializes the {@link #phaseDurations}
	 * field with an empty list.
	 */
	protected Object readResolve() {
		// Transient fields are not restored on deserialization. The deque is recreated here, while
		// the flags and start time fall back to false and 0.
		phaseDurations = new LinkedList<>();
		return this;
	}
}
