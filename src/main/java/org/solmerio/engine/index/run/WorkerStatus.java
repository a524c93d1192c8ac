package org.solmerio.engine.index.run;

import java.io.Serializable;

import org.solmerio.engine.index.core.JobDescriptor;

/** Status information for a single worker node. */
public class WorkerStatus extends ProcessStatusBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** OS-provided process ID. */
	private final String processId;

	/** The ID of the worker node the status is from. */
	private final String workerId;

	/** Time when the current job was started. Set to 0 if no job is queued. */
	private long startTimestamp = 0;

	/**
	 * The runtime of the current job. This is 0 if the job has started and not
	 * yet terminated. If no job is running, this is the last runtime.
	 */
	private long jobRuntime = 0;

	/**
	 * The name of the last/current project. May not be set if no job was
	 * executed yet.
	 */
	private String projectName;

	/**
	 * The name of the last/current trigger. May not be set if no job was
	 * executed yet.
	 */
	private String triggerName;

	/**
	 * Creates new worker status.
	 * 
	 * @param processId
	 *            OS process ID
	 * @param workerId
	 *            worker ID
	 */
	public WorkerStatus(String processId, String workerId) {
		this.processId = processId;
		this.workerId = workerId;
	}

	/** Returns OS process ID. */
	public String getProcessId() {
		return processId;
	}

	/** Returns worker node ID. */
	public String getWorkerId() {
		return workerId;
	}

	/**
	 * Returns the name of the job. This may be null, if no job was executed by
	 * the worker yet. The format is PROJECT: TRIGGER.
	 */
	public String getJobName() {
		// Only the trigger name decides whether a name exists; the result looks like "p1: t1".
		if (getTriggerName() == null) {
			return null;
		}

		return getProjectName() + ": " + getTriggerName();
	}

	/** Returns trigger name. */
	private String getTriggerName() {
		return triggerName;
	}

	/** Called when the given job is started. */
	public void setJobStarted(JobDescriptor job) {
		// A null job clears names and start time, so calculateJobRuntime later leaves the runtime
		// untouched.
		if (job != null) {
			startTimestamp = System.currentTimeMillis();
			triggerName = job.getTriggerName();
			projectName = job.getProjectName();
		} else {
			triggerName = null;
			projectName = null;
			startTimestamp = 0;
		}
		// Reset in both branches: 0 means running or never run, never a stale earlier runtime.
		jobRuntime = 0;
	}

	/** Returns time stamp at which job was started. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Job: " + getJobName() + ", " + getLastRefreshed();
	}

	/** Calculates the job runtime. */
	public void calculateJobRuntime() {
		// Without a running job the last runtime is kept.
		if (startTimestamp == 0) {
			return;
		}
		// Elapsed milliseconds since the start, e.g. started at 1000 and now 4000 gives 3000.
		jobRuntime = System.currentTimeMillis() - startTimestamp;
	}

	/**
	 * Returns the name of the last/current project. May return {@code null}
	 * in case no job was run yet.
	 */
	public String getProjectName() {
		return projectName;
	}
}
