package org.solmerio.engine.index.shared;

/** Short log entry of a job run by a worker. The timestamp is the time the job finished. */
public class ShortWorkerLog extends ShortLogEntryBase {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The id of the worker. */
	private final String workerId;

	/** The name of the project. */
	private final String projectName;

	/** The name of the trigger that was run. */
	private final String triggerName;

	/** The time the job started. */
	private final long startTime;

	/** The number of keys in the input deltas. */
	private final int inputDeltaSize;

	/** The commit the job wrote its output for. */
	private final CommitDescriptor outputCommit;

	/** The number of keys in the output deltas. */
	private final int outputDeltaSize;

	/** Constructor. */
	public ShortWorkerLog(String workerId, String projectName, String triggerName, long startTime, long finishTime,
			int warningCount, int errorCount, int inputDeltaSize, CommitDescriptor outputCommit, int outputDeltaSize) {
		super(finishTime, errorCount, warningCount);
		this.workerId = workerId;
		this.projectName = projectName;
		this.triggerName = triggerName;
		this.startTime = startTime;
		this.inputDeltaSize = inputDeltaSize;
		this.outputCommit = outputCommit;
		this.outputDeltaSize = outputDeltaSize;
	}

	/** Returns the worker id. */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the trigger name. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the start time. */
	public long getStartTime() {
		return startTime;
	}

	/** Returns the finish time. */
	public long getFinishTime() {
		return getTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return triggerName + "@" + projectName + " on " + workerId + " for " + outputCommit + " (" + inputDeltaSize
				+ " -> " + outputDeltaSize + " keys): " + super.toString();
	}
}
