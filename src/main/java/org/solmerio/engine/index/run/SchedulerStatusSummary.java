package org.solmerio.engine.index.run;

import java.io.Serializable;

/** A summary of the state of the scheduler, published after each of its iterations. */
public class SchedulerStatusSummary implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The time of the summary. */
	private final long timestamp;

	/** The number of queued jobs of live projects. */
	private final int queuedJobs;

	/** The number of live workers. */
	private final int workers;

	/** The number of workers running a job. */
	private final int busyWorkers;

	/** Constructor. */
	public SchedulerStatusSummary(long timestamp, int queuedJobs, int workers, int busyWorkers) {
		this.timestamp = timestamp;
		this.queuedJobs = queuedJobs;
		this.workers = workers;
		this.busyWorkers = busyWorkers;
	}

	/** Returns the time of the summary. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the number of queued jobs of live projects. */
	public int getQueuedJobs() {
		return queuedJobs;
	}

	/** Returns the number of live workers. */
	public int getWorkers() {
		return workers;
	}

	/** Returns the number of workers running a job. */
	public int getBusyWorkers() {
		return busyWorkers;
	}
}
