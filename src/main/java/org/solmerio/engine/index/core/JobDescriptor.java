package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * Model life cycle. A job descriptor is created to schedule a job which can be
 * executed in the future. At this point in time, the {@link #state} is
 * {@link EJobState#NEW} and the trigger type and name, as well as the
 * scheduling commit are specified.
 * 
 * When the job is executed, input deltas are set. In case of a completed job
 * (given one of the {@link EJobState#COMPLETED_SUCCESSFULLY} or
 * {@link EJobState#COMPLETED_WITH_ERROR}), the output commit will be set.
 * 
 * @see ETriggerType
 * @see EJobState
 * @see CommitDescriptor
 */
public class JobDescriptor implements Serializable {

	/** State of a job object. */
	public static enum EJobState {
		/** This job was newly created. */
		NEW(false),

		/* This job is currently being executed by a job thread. */
		IN_PROGRESS(false),

		/** This job was successfully executed. */
		COMPLETED_SUCCESSFULLY(true),

		/**
		 * This job was not executed successfully, but it's output should become
		 * visible corresponding to the status of related data. If there are
		 * problems with the output data, it should not be handed out to the
		 * user applications.
		 */
		COMPLETED_WITH_ERROR(true),

		/**
		 * This job was not executed successfully. It's output shall not become
		 * visible to user applications.
		 */
		COMPLETED_WITH_UNRECOVERABLE_ERROR(true);

		/** Indicator whether the job is already done. */
		private final boolean complete;

		/** Private constructor. */
		private EJobState(boolean complete) {
			// True for the three COMPLETED_* states; false for NEW and IN_PROGRESS.
			this.complete = complete;
		}

		/** Indicates whether the job is already done (processed). */
		public boolean isComplete() {
			return complete;
		}
	}

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Name of the project. */
	private final String projectName;

	/**
	 * Type of the job as seen in {@link #triggerName}.
	 * 
	 * @see ETriggerType
	 */
	private final ETriggerType triggerType;

	/**
	 * Name of the job (type of the trigger).
	 * 
	 * @see ETriggerType
	 */
	private final String triggerName;

	/** The commit used for scheduling the job execution. */
	private final CommitDescriptor schedulingCommit;

	/**
	 * This is the common commit for all outputs of this job. If the job is
	 * new/in-progress, this is null or contains a unstable commit.
	 */
	private CommitDescriptor outputCommit = null;

	/**
	 * Optional parameter which can be passed to priviledged trigger executions.
	 * This is <code>null</code> otherwise.
	 */
	private final String parameter;

	/** State of the job. */
	private EJobState state = EJobState.NEW;

	/**
	 * A sequence number, which is used to store the jobs permanently in the
	 * JobIndex.
	 */
	private long sequenceNumber;

	/** Names of the input deltas (mapped to their stores). */
	private final PairList<String, String> inputDeltaNames = new PairList<String, String>();

	/**
	 * Names of the output deltas (mapped to their stores). Data structure
	 * description see {@link #inputDeltaNames}.
	 */
	private final PairList<String, String> outputDeltaNames = new PairList<String, String>();

	/**
	 * Indication whether jobs depending on the result of this job should be
	 * rolled back, if it produces an error. Should be set to <code>false</code>
	 * if there is no strong dependency to the result, but a functioning
	 * continuation is possible. In case of a wrong result, the "clients" of the
	 * respective store should be informed in order to recalculate or mark the
	 * elements
	 */
	private final boolean rollbackRelevant;

	/**
	 * Indicates whether this is a critical job. This flag influences various
	 * aspects of job processing, e.g. job execution / job scheduling
	 */
	private final boolean isCritical;

	/**
	 * Hints how {@link IJobExecutor}s should execute the
	 * {@link IExecutionJob}. May be <code>null</code> iff no hints are
	 * available.
	 */
	private JobExecutionHints executionHints;

	/** Constructor. */
	public JobDescriptor(String projectName, ETriggerType triggerType,
			String triggerName, CommitDescriptor schedulingCommit,
			boolean rollbackRelevant) {
		// Non-privileged jobs carry no parameter and are not critical unless stated.
		this(projectName, triggerType, triggerName, schedulingCommit,
				rollbackRelevant, null, false);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param isCritical
	 *            indicates whether this job descriptor represents a critical /
	 *            user-triggered (as opposed to scheduled / internal) task
	 */
	public JobDescriptor(String projectName, ETriggerType triggerType,
			String triggerName, CommitDescriptor schedulingCommit,
			boolean rollbackRelevant, boolean isCritical) {
		this(projectName, triggerType, triggerName, schedulingCommit,
				rollbackRelevant, null, isCritical);
	}

	/** Constructor for privileged triggers. */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit) {
		this(projectName, triggerClass, schedulingCommit, null, false);
	}

	/**
	 * Constructor for privileged triggers.
	 * 
	 * @param isCritical
	 *            indicates whether this job descriptor represents a critical /
	 *            user-triggered (as opposed to scheduled / internal) task
	 */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, boolean isCritical) {
		this(projectName, triggerClass, schedulingCommit, null, isCritical);
	}

	/** Constructor for privileged triggers with parameter. */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter) {
		// Privileged jobs are always rollback-relevant. The trigger name is the class's fully
		// qualified name. A null class throws NullPointerException here.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(),
				schedulingCommit, true, parameter, false);
	}

	/**
	 * Constructor for privileged triggers with parameter.
	 * 
	 * @param isCritical
	 *            indicates whether this job descriptor represents a critical /
	 *            user-triggered (as opposed to scheduled / internal) task
	 */
	public JobDescriptor(String projectName,
			Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter,
			boolean isCritical) {
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(),
				schedulingCommit, true, parameter, isCritical);
	}

	/** Generic constructor. */
	private JobDescriptor(String projectName, ETriggerType triggerType,
			String triggerName, CommitDescriptor schedulingCommit,
			boolean rollbackRelevant, String parameter, boolean isCritical) {
		// A new descriptor starts in NEW. It has no output commit and no execution hints. Its
		// sequence number stays 0 until setSequenceNumber is called.
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
	}

	/** Returns the name of the project. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the state of this job. */
	public EJobState getState() {
		return state;
	}

	/** Setter for field {@link #state}. */
	public void setState(EJobState state) {
		// No transition check is made; any state may replace any other.
		this.state = state;
	}

	/** Returns the sequence number of this job. */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/** Modifier for field {@link #sequenceNumber}. */
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** Returns the type name of the trigger (ETriggerType). */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/**
	 * Returns the name of the trigger. This is either a shortcut (declared in
	 * ETriggerType), the path of the processor or the name of a
	 * privileged-trigger class.
	 * 
	 * @see ETriggerType
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the commit which was used for scheduling this job. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Returns the commit which represents all outputs of this job, if the job
	 * has already been finished or has been started. Returns <code>null</code>
	 * otherwise.
	 */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/** Set output commit. This should happen after the job execution. */
	public void setOutputCommit(CommitDescriptor outputCommit) {
		this.outputCommit = outputCommit;
	}

	/** @see #executionHints */
	public void setExecutionHints(JobExecutionHints executionHints) {
		this.executionHints = executionHints;
	}

	/** @see #executionHints */
	public JobExecutionHints getExecutionHints() {
		return executionHints;
	}

	/** Adds the input delta mapping. */
	public void addInputDeltaName(String storeName, String deltaName) {
		inputDeltaNames.add(storeName, deltaName);
	}

	/** Adds the output delta mapping. */
	public void addOutputDeltaName(String storeName, String deltaName) {
		outputDeltaNames.add(storeName, deltaName);
	}

	/** Returns a list of delta names for a given store name. */
	public List<String> getInputDeltaNamesForStore(String storeName) {
		// Each pair holds the store name first and the delta name second. The result is empty if
		// the store has no deltas. It keeps insertion order and duplicates.
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < inputDeltaNames.size(); i++) {
			if (inputDeltaNames.getFirst(i).equals(storeName)) {
				result.add(inputDeltaNames.getSecond(i));
			}
		}
		return result;
	}

	/** Returns a copy of all output delta names for all stores. */
	public PairList<String, String> getOutputDeltaNames() {
		// A copy is returned, so callers cannot change this job's output deltas through it.
		return new PairList<String, String>(outputDeltaNames);
	}

	/** Returns a list of all input delta names. */
	public UnmodifiableCollection<String> getInputDeltaNames() {
		// Store names are dropped, so a delta name added for two stores appears twice.
		return CollectionUtils.asUnmodifiable(inputDeltaNames.extractSecondList());
	}

	/**
	 * Returns <code>true</code>, if this job has an input delta with the given
	 * name.
	 */
	public boolean hasInputDeltaName(String deltaName) {
		// Matches the delta name in any store, whatever store it belongs to.
		for (int i = 0; i < inputDeltaNames.size(); i++) {
			if (inputDeltaNames.getSecond(i).equals(deltaName)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Maintenance jobs have no scheduling commit, so this prints "(@null)" for them.
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	/** Returns true if the provided timestamp is invalid, i.e. not positive. */
	public static boolean isInvalidTimestamp(long timestamp) {
		// Zero counts as invalid: 0 and -5 give true, 1 gives false.
		return timestamp <= 0;
	}

	/** Returns the trigger parameter. */
	public String getParameter() {
		return parameter;
	}

	/** @see #rollbackRelevant */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/**
	 * Returns <code>true</code> iff this is a critical or user-triggered job.
	 */
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Returns <code>true</code>, iff the given <code>job</code> has the same
	 * input as this job, i.e. trigger type, trigger name, scheduling commit
	 * descriptor and input delta names are equal.
	 * <p>
	 * NOTE: this method does not consider the actual content of the input job
	 * deltas.
	 */
	public boolean hasSameInput(JobDescriptor job) {
		// Project name, parameter, criticality and rollback flag are not compared. Objects.equals
		// lets two null scheduling commits match, as for maintenance jobs. Input delta pairs are
		// compared whole, store names included. This job's triggerName must not be null.
		return triggerType == job.triggerType && triggerName.equals(job.triggerName)
				&& Objects.equals(schedulingCommit, job.schedulingCommit)
				&& inputDeltaNames.equals(job.inputDeltaNames);
	}

	/**
	 * Creates a job descriptor for a maintenance trigger without parameter.
	 * 
	 * @see #createMaintenanceTriggerWithParameter(Class, String)
	 */
	public static JobDescriptor createMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass) {

		return createMaintenanceTriggerWithParameter(triggerClass, null);
	}

	/**
	 * Creates a job descriptor for a maintenance trigger.
	 * 
	 * @param triggerClass
	 *            the class of the privileged trigger
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass, String parameter) {
		// All maintenance jobs share this project name and have no scheduling commit. Through this
		// constructor they are rollback-relevant and not critical.
		return new JobDescriptor("##maintenance##", triggerClass, null, parameter);
	}
}
