package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.JobExecutionHints;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Tracks the scheduler state associated with a single project. This is the class
 * responsible for actually deciding which jobs to schedule.
 */
/* package */class ProjectSchedulerState implements Serializable {

	/**
	 * The shortest time difference between normal-branch and external-sync-branch
	 * commits that is considered for a potential merge.
	 */
	private static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10;

	/**
	 * The longest time difference between normal-branch and external-sync-branch
	 * commits that is considered for a potential merge.
	 */
	private static final int PARENT_COMMIT_MERGE_MAX_OFFSET = 100;

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ProjectSchedulerState.class);

	/** Version used for Java Serialization. */
	private static final long serialVersionUID = 1;

	/** The project name. */
	private final String project;

	/** The pending job queue. */
	private JobQueue jobQueue = new JobQueue();

	/** Triggers that must not be scheduled. */
	private final Set<String> nonScheduledTriggers = new HashSet<>();

	/**
	 * Request for on-demand scheduling of periodic triggers outside of their usual
	 * schedule.
	 */
	private final Set<String> externallyScheduledTriggers = new HashSet<>();

	/** Did this project have periodic jobs scheduled at any time? */
	private boolean periodicJobsScheduled = false;

	/**
	 * Maintains the state related to the project consistency and potential
	 * rollbacks.
	 */
	private AnalysisProgressRecorder progressRecorder = new AnalysisProgressRecorder();

	/**
	 * Map from {@link CommitDescriptor} to its completed work expressed as
	 * expected costs.
	 */
	private final CounterSet<CommitDescriptor> workDone = new CounterSet<CommitDescriptor>();

	/**
	 * Map from {@link CommitDescriptor} to its open work expressed as expected
	 * costs.
	 */
	private final CounterSet<CommitDescriptor> workOpen = new CounterSet<CommitDescriptor>();

	/** The current analysis state of this project. */
	private EAnalysisState analysisState = EAnalysisState.INITIAL_ANALYSIS;

	/** {@link SchedulerState} for updating assigned job queues. */
	private transient SchedulerState globalState;

	/** The triggers associated with this project. */
	private transient List<BlockTrigger> triggers;

	/** Map of all triggers indexed by their name. */
	private transient Map<String, ITrigger> triggersByName;

	/**
	 * Lookup delta name to list of all triggers expecting this delta as input.
	 */
	private transient ListMap<String, BlockTrigger> triggersByDelta;

	/** Map from trigger name to execution count of periodic execution. */
	private transient CounterSet<String> periodicExecutionCounts;

	/** Temporary variable for caching the progress index. */
	private transient AnalysisProgressIndex cachedProgressIndex;

	/** Temporary variable for caching the performance index. */
	private transient PerformanceIndexBase cachedPerformanceIndex;

	/** Temporary variable for caching the {@link BranchAnalysisStateIndex}. */
	private transient BranchAnalysisStateIndex cachedBranchAnalysisStateIndex;

	/** Temporary variable for caching the commit descriptor index. */
	private transient CommitDescriptorIndex cachedCommitDescriptorIndex;

	public ProjectSchedulerState(String project, SchedulerState globalState,
			PerformanceIndexBase performanceIndex) throws StorageException {
		this.project = project;
		initGlobalState(globalState);
		// A new project always starts in initial analysis, and that state change is recorded right
		// away.
		performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
	}

	/**
	 * Returns the {@link ITrigger} instance created for the given {@link JobDescriptor}.
	 */
	public ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		String triggerName = job.getTriggerName();

		// This map is transient, so it is null after deserialization until triggers are loaded.
		// Privileged triggers do not come from the trigger index and are created on first use.
		if (triggersByName == null) {
			triggersByName = new HashMap<>();
		}

		if (job.getTriggerType() == ETriggerType.PRIVILEGED
				&& !triggersByName.containsKey(triggerName)) {
			triggersByName.put(triggerName, PrivilegedTriggerBase.createTrigger(triggerName));
		}

		ITrigger trigger = triggersByName.get(triggerName);
		// Block triggers are only found after loadTriggers has run. Asking for an unknown trigger
		// is treated as fatal.
		if (trigger == null) {
			CCSMAssert.fail("Fatal error. Trigger " + triggerName + " in project " + project
					+ " was null for job: " + job);
		}
		return trigger;
	}

	/**
	 * Loads and caches triggers from the given {@link SchemaAwareStorageSystem}.
	 */
	public void loadTriggers(SchemaAwareStorageSystem projectStorageSystem,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException, TriggerCompilationException {
		PairList<String, String> triggerDescriptions = projectStorageSystem
				.openProjectIndex(TriggerIndex.class, null).getAllEntries();
		triggers = new TriggerCompiler(projectStorageSystem.getSchema(), specificationLoader,
				globalStorageSystem.getSchema()).compile(triggerDescriptions);

		triggersByName = new HashMap<>();
		triggersByDelta = new ListMap<>();

		for (BlockTrigger trigger : triggers) {
			triggersByName.put(trigger.getName(), trigger);
			for (String delta : trigger.getExpectedDeltaStoreNames()) {
				triggersByDelta.add(delta, trigger);
			}
		}
		// The period is 0, so every periodic trigger that is not blocked is scheduled as soon as
		// triggers are loaded.
		schedulePeriodicJobs(0, false);
	}

	/**
	 * Schedules periodic jobs corresponding to the given period.
	 * 
	 * @return <code>true</code> if the state has changed.
	 */
	public boolean schedulePeriodicJobs(long periodInSeconds, boolean forceStartup) {
		if (triggers == null) {
			// no trigger loaded yet
			return false;
		}

		// The counts are transient and are reset by discardScheduledJobs, so they are recreated
		// lazily here. Resetting them restarts the period sequence of each trigger.
		if (periodicExecutionCounts == null) {
			periodicExecutionCounts = new CounterSet<>();
		}

		boolean stateChanged = false;
		if (!periodicJobsScheduled) {
			periodicJobsScheduled = true;
			// On the first call ever, the period is forced to 0 so that every periodic trigger
			// starts once, whatever period was passed in.
			periodInSeconds = 0;
			stateChanged = true;
		}

		for (BlockTrigger trigger : triggers) {
			boolean scheduleAtStart = shouldBeScheduledForPeriod(trigger, periodInSeconds,
					forceStartup);
			if (scheduleAtStart) {
				stateChanged = true;
				periodicExecutionCounts.inc(trigger.getName());
				scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK, trigger.getName(), null,
						trigger.isRollbackRelevant()));
			}
		}

		return stateChanged;
	}

	/** Checks if the given trigger should be scheduled for the given period. */
	private boolean shouldBeScheduledForPeriod(BlockTrigger trigger, long periodInSeconds,
			boolean forceStartup) {
		if (!trigger.isPeriodic()) {
			return false;
		}

		// The external request is consumed here, even if one of the later checks rejects
		// scheduling. A rejected external request is not retried.
		boolean isExternallyScheduled = externallyScheduledTriggers.remove(trigger.getName());

		// Any period value of 0 passes this test, which is why the first call and forced calls
		// with 0 schedule every periodic trigger. The period may depend on how often the trigger
		// has already run periodically.
		boolean isRegularlyScheduled = periodInSeconds
				% trigger.getPeriodSeconds(periodicExecutionCounts.getValue(trigger.getName())) == 0;

		if (!forceStartup && !isExternallyScheduled && !isRegularlyScheduled) {
			return false;
		}

		// we never schedule non-scheduled tasks
		if (nonScheduledTriggers.contains(trigger.getName())) {
			return false;
		}

		// we do not schedule tasks twice
		if (existsJob(trigger.getName(), null, !isExternallyScheduled)) {
			return false;
		}

		// if we don't need rollback functionality, tasks are not scheduled while a job of
		// the trigger is still running
		if (!trigger.isRollbackRelevant()) {
			if (existsJob(trigger.getName(), null, true)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Published a fact that the client wishes that a periodic trigger shall be
	 * scheduled out of its usual schedule.
	 */
	public void externallySchedulePeriodicTrigger(String triggerName) {
		externallyScheduledTriggers.add(triggerName);
	}

	/**
	 * Check if the given job exists for this project. Job equality is checked by equal
	 * trigger name, project name and scheduling commit.
	 * 
	 * @param triggerName
	 *            triggerName.
	 * @param commitDescriptor
	 *            commitDescriptor. May be <code>null</code>.
	 * @param checkAssignedJobs
	 *            Check if assigned jobs contain job.
	 */
	private boolean existsJob(String triggerName, CommitDescriptor commitDescriptor,
			boolean checkAssignedJobs) {
		if (checkAssignedJobs) {
			// check running jobs
			for (JobDescriptor job : globalState.getAssignedJobs(project)) {
				if (job.getTriggerName().equals(triggerName) && job.getProjectName().equals(project)
						&& (commitDescriptor == null
								|| commitDescriptor.equals(job.getSchedulingCommit()))) {
					return true;
				}
			}
		}

		if (commitDescriptor == null) {
			return jobQueue.existsJob(triggerName);
		}
		return jobQueue.existsJobForCommit(triggerName, commitDescriptor);
	}

	/**
	 * Schedule a new job.
	 * 
	 * @param job
	 *            associated {@link JobDescriptor}.
	 */
	public void scheduleJob(JobDescriptor job) {
		LOGGER.debug("Scheduled new job " + job);
		// The job is queued before its trigger is resolved. A trigger compilation failure below is
		// only logged, and the job stays in the queue without hints, rollback check or progress
		// accounting.
		this.jobQueue.insertJob(job);

		try {
			ITrigger trigger = getTrigger(job);

			CommitDescriptor schedulingCommit = job.getSchedulingCommit();

			setExecutionHints(job, trigger);

			// Conflict checking needs the stores the trigger writes transitively. If a conflict is
			// found, a rollback job is queued right after this job.
			checkForRollback(job, trigger, schedulingCommit);

			updateProgress(job, trigger, schedulingCommit);
		} catch (TriggerCompilationException e) {
			LOGGER.error("Failed to compile trigger during job scheduling!", e);
		}
	}

	/** Sets the {@link JobExecutionHints} for the given job and trigger. */
	private void setExecutionHints(JobDescriptor job, ITrigger trigger) {
		if (triggersByDelta == null) {
			// project has not been initialized yet
			return;
		}
		// Hints list only the stores that this trigger writes and that some trigger consumes as
		// input delta.
		Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
				triggersByDelta.getKeys());
		job.setExecutionHints(new JobExecutionHints(requiredDeltas));
	}

	/**
	 * Check for need to rollback the job, by comparing timestamps to found problems.
	 */
	private void checkForRollback(JobDescriptor job, ITrigger trigger,
			CommitDescriptor schedulingCommit) {
		Optional<AnalysisProgressRecorder.ConflictInfo> conflictInfo = progressRecorder.getPotentialConflictInfo(
				schedulingCommit, trigger.getTransitiveWriteStores(),
				trigger instanceof PrivilegedTriggerBase);
		if (!conflictInfo.isPresent()) {
			return;
		}
		performRollback(conflictInfo.get(), job);
	}

	/** Update work done and open based on the submitted job. */
	private void updateProgress(JobDescriptor job, ITrigger trigger,
			CommitDescriptor schedulingCommit) throws TriggerCompilationException {
		if (isJobIgnoredForCost(job)) {
			return;
		}
		CommitDescriptor workOpenCommit = schedulingCommit;

		// Open work grows by the full expected cost of the trigger. completeJob removes this
		// amount again when the job finishes.
		workOpen.inc(workOpenCommit, trigger.getExpectedOverallCost());
	}

	/** Schedules a rollback to the scheduling commit of the given job. */
	private void performRollback(AnalysisProgressRecorder.ConflictInfo conflictInfo, JobDescriptor rollbackJob) {
		// This check keeps a rollback from triggering another rollback endlessly.
		if (RollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
			// rollback jobs never cause further rollbacks
			return;
		}

		LOGGER.warn("Performing rollback from " + conflictInfo.getConflictCommit() + " to "
				+ rollbackJob.getSchedulingCommit() + " in project " + project + " caused by job "
				+ rollbackJob);

		// The recorder is reset before the rollback job is queued, so later conflict checks start
		// from the rollback commit.
		progressRecorder.reset(rollbackJob.getSchedulingCommit());
		this.jobQueue.insertJob(new JobDescriptor(project, RollbackTrigger.class,
				rollbackJob.getSchedulingCommit(), true));

		analysisState = EAnalysisState.getAnalysisStateAfterRollback(analysisState);
	}

	/** Returns <code>true</code> if this job should be ignored for cost calculations. */
	private boolean isJobIgnoredForCost(JobDescriptor job) throws TriggerCompilationException {
		// Jobs without a scheduling commit and jobs of periodic triggers never count toward
		// revision progress.
		return job.getSchedulingCommit() == null || getTrigger(job).isPeriodic();
	}

	/** Checks whether we have input jobs that can be scheduled. */
	public boolean hasSchedulableJobs() {
		return !jobQueue.isEmpty();
	}

	/**
	 * Returns true, iff this is a normal project state that may accept external jobs. As long as
	 * we have not loaded the triggers of a project, we only accept jobs for the maintenance
	 * project.
	 */
	public boolean canAcceptExternalJobs() {
		// The maintenance project is the only one accepted before its triggers are loaded.
		return "##maintenance##".equals(project) || triggers != null;
	}

	public boolean isUnusedDelta(String deltaName) {
		return jobQueue.isUnusedDelta(deltaName);
	}

	/**
	 * Adds all queued jobs and their corresponding trigger to the given list.
	 */
	public void fillJobQueue(PairList<JobDescriptor, ITrigger> outputJobQueue)
			throws TriggerCompilationException {
		for (JobDescriptor job : jobQueue.getAllJobs()) {
			ITrigger trigger = getTrigger(job);
			outputJobQueue.add(job, trigger);
		}
	}

	/** Returns the current job queue. */
	public UnmodifiableList<JobDescriptor> getAllJobs() {
		return this.jobQueue.getAllJobs();
	}

	/** Return the number of queued jobs. */
	public int getJobQueueSize() {
		return jobQueue.size();
	}

	/**
	 * Publishes this project's current progress to the corresponding indices in
	 * the given partition and reports completed revisions to the given
	 * {@link PerformanceMetricsIndex}.
	 * 
	 * @param commitsInProgress
	 *            {@link CommitDescriptor}s that currently have assigned jobs
	 *            and must be included in the progress report.
	 */
	public void publishProgress(IStorageSystemProvider storageSystemProvider,
			PerformanceMetricsIndex performanceMetricsIndex, Set<CommitDescriptor> commitsInProgress)
					throws StorageException {

		if (cachedPerformanceIndex == null || cachedProgressIndex == null
				|| cachedBranchAnalysisStateIndex == null) {
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					storageSystemProvider.openStorageSystem(project));
			cachedProgressIndex = projectStorageSystem.openProjectIndex(AnalysisProgressIndex.class,
					null);
			cachedPerformanceIndex = projectStorageSystem.openProjectIndex(
					ProjectPerformanceIndex.class, null);
			cachedBranchAnalysisStateIndex = projectStorageSystem
					.openProjectIndex(BranchAnalysisStateIndex.class, null);
		}

		Set<CommitDescriptor> commitsInUse = new HashSet<>();
		if (commitsInProgress != null) {
			commitsInUse.addAll(commitsInProgress);
		}
		commitsInUse.addAll(jobQueue.getAllNonNullSchedulingCommits());

		List<CommitDescriptor> finishedCommits = new ArrayList<>();

		// A copy of the keys is iterated, because entries are removed inside the loop.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			// A commit with open work that is neither queued nor assigned to a worker is complete.
			if (!commitsInUse.contains(commit)) {
				// commit has been fully analyzed now
				workOpen.remove(commit);
				workDone.remove(commit);
				performanceMetricsIndex.reportCompletedRevision();

				// The first completed commit moves the project from initial to history analysis,
				// and this happens only once.
				if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
					cachedPerformanceIndex.setStateChange(EAnalysisState.HISTORY_ANALYSIS);
					// we have completed one job, so we must now be at least in history ingestion
					analysisState = EAnalysisState.HISTORY_ANALYSIS;
				}
				finishedCommits.add(commit);
			}
		}

		List<RevisionAnalysisProgress> progress = new ArrayList<>();
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			progress.add(new RevisionAnalysisProgress(commit, workDone.getValue(commit),
					workOpen.getValue(commit)));
		}

		cachedProgressIndex.setProgress(progress, progressRecorder.toStateString());

		updateAnalysisState(finishedCommits);

	}

	/**
	 * Updates the analysis state of this project and the branches that are new
	 * in this revision.
	 */
	private void updateAnalysisState(List<CommitDescriptor> finishedCommits) throws StorageException {
		if (EAnalysisState.INTERMEDIATE_ANALYSIS_STATES.contains(analysisState)) {
			// Live analysis begins only when nothing is queued and nothing is assigned for this
			// project.
			if (this.jobQueue.isEmpty() && globalState.getAssignedJobs(project).isEmpty()) {
				// we are done with ingesting this project. All future analysis jobs are
				// live analysis
				analysisState = EAnalysisState.LIVE_ANALYSIS;
				cachedPerformanceIndex.setStateChange(EAnalysisState.LIVE_ANALYSIS);
			}
		}

		cachedProgressIndex.setAnalysisState(analysisState);

		PairList<CommitDescriptor, EAnalysisState> analysisStateForFinishedCommits = new PairList<>();
		for (CommitDescriptor commit : finishedCommits) {
			EAnalysisState branchAnalysisState = EAnalysisState.LIVE_ANALYSIS;
			// A branch counts as live once no queued or assigned job remains for it. Otherwise it
			// takes the project-wide state.
			if (areJobsLeftForBranch(commit.getBranchName())) {
				branchAnalysisState = analysisState;
			}
			analysisStateForFinishedCommits.add(commit, branchAnalysisState);
		}
		cachedBranchAnalysisStateIndex.setFinishedCommits(analysisStateForFinishedCommits);
	}

	/**
	 * Extract the next {@link JobDescriptor} that can be assigned given the current
	 * execution state.
	 * 
	 * @param storageSystemProvider
	 *            {@link IStorageSystemProvider}.
	 * @param isDelete
	 *            <code>true</code> if the partition should be deleted.
	 * @return {@link JobDescriptor} Extracted job. May be <code>null</code> if no job
	 *         can be found.
	 */
	public JobDescriptor extractNextAssignableJob(IStorageSystemProvider storageSystemProvider,
			boolean isDelete) throws TriggerCompilationException, StorageException {
		// the commit descriptor index is not loaded for the special maintenance partition
		// and on delete partitions
		CommitDescriptorIndex stateCommitDescriptorIndex = null;
		// The maintenance project and delete runs proceed with a null commit index.
		if (!"##maintenance##".equals(project) && !isDelete) {
			if (cachedCommitDescriptorIndex == null) {
				cachedCommitDescriptorIndex = new SchemaAwareStorageSystem(storageSystemProvider.
						openStorageSystem(project)).openProjectIndex(CommitDescriptorIndex.class, null);
			}
			stateCommitDescriptorIndex = cachedCommitDescriptorIndex;
		}

		JobDescriptor nextJob = jobQueue.extractNextAssignableJob(globalState.getAssignedJobs(project),
						stateCommitDescriptorIndex, isDelete, this::getTrigger);
		if (nextJob != null) {
			// The stores that the extracted job will write are recorded against its commit, so
			// jobs scheduled later can detect conflicts in checkForRollback.
			progressRecorder.updateWrittenStores(nextJob.getSchedulingCommit(),
					getTrigger(nextJob).getWriteStores());
		}
		return nextJob;
	}

	/**
	 * Mark the given {@link JobDescriptor} as having been fully computed to the head commit and
	 * thus does not need to be scheduled in the future.
	 */
	public void markAsExhausted(JobDescriptor job) {
		// This needs loaded triggers, because triggersByName is dereferenced without a null check.
		ITrigger trigger = triggersByName.get(job.getTriggerName());
		if (!trigger.isPeriodic()) {
			// we are only concerned with periodic triggers
			return;
		}

		CommitDescriptor outputCommit = job.getOutputCommit();
		// Output on an "-ignored-" branch only carries scheduling hints. The trigger is then
		// rescheduled from those hints instead of being marked exhausted.
		if (outputCommit instanceof RichCommitDescriptor
				&& outputCommit.getBranchName().startsWith("-ignored-")) {
			scheduleJobsFromHints(job, ((RichCommitDescriptor) outputCommit).getSchedulingHints());
		} else if (trigger.isRunToExhaustion()) {
			LOGGER.info("Marking trigger " + job.getTriggerName() + " as exhausted");
			// Exhausted triggers are skipped by periodic scheduling until a reanalysis clears this
			// set.
			nonScheduledTriggers.add(job.getTriggerName());
		}
	}

	/**
	 * Inserts a new delta for the given store name and with the given ID from the given
	 * {@link JobDescriptor}. New jobs can be appended to the job queue through this method.
	 *
	 * @param rootStorageSystemProvider system for storing periodic triggers so we can ensure that
	 *            the commits have been stored before using them for further computations
	 */
	public void insertNewDeltaFromJob(JobDescriptor job, String store, String deltaId,
			IStorageSystemProvider rootStorageSystemProvider)
					throws TriggerCompilationException, StorageException {
		CommitDescriptor outputCommit = job.getOutputCommit();
		// Output that holds only hints yields no deltas for other triggers and no commit to store.
		boolean onlyHints = RichCommitDescriptor.isOnlyHints(outputCommit);

		List<BlockTrigger> acceptingTriggers = triggersByDelta.getCollection(store);
		if (acceptingTriggers != null && !onlyHints) {
			for (BlockTrigger trigger : acceptingTriggers) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Assigning delta " + deltaId + " to trigger " + trigger);
				}
				assignDeltaToJob(job, trigger, store, deltaId);
			}
		}

		if (getTrigger(job).isPeriodic() && outputCommit instanceof ParentedCommitDescriptor) {
			if (!onlyHints) {
				storeCommit((ParentedCommitDescriptor) outputCommit, rootStorageSystemProvider);
			}

			// Rollback-request commits are left out here because completeJob turns them into a
			// rollback instead.
			if (outputCommit instanceof RichCommitDescriptor
					&& !(outputCommit instanceof RollbackRequestedCommitDescriptor)) {
				scheduleJobsFromHints(job, ((RichCommitDescriptor) outputCommit).getSchedulingHints());
			}
		}
	}

	/** Stores the given commit unless the commit is already known. */
	/* package */ void storeCommit(ParentedCommitDescriptor newCommit,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(project)
				).openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> existingCommits = commitDescriptorIndex
				.getCommitsForBranch(newCommit.getBranchName());

		// existingCommits must be sorted in the same order that CommitDescriptor comparison uses,
		// or the binary search and the insertion point are meaningless.
		int index = Collections.binarySearch(existingCommits, newCommit);
		if (index >= 0) {
			// commit already known, nothing to do
			return;
		}

		// Convert the negative search result into the insertion point; for example, a result of -3
		// means the commit belongs at position 2, after existingCommits.get(1).
		index = -index - 1;
		if (index == 0) {
			// we are the first commit on this branch
			newCommit = adjustParents(newCommit, commitDescriptorIndex, false);
		} else {
			// The commit directly before the insertion point on the same branch becomes the first
			// parent. Merge parents are then adjusted, but the first parent stays as set here.
			newCommit = adjustParent(newCommit, existingCommits.get(index - 1), commitDescriptorIndex);
			newCommit = adjustParents(newCommit, commitDescriptorIndex, true);
		}
		commitDescriptorIndex.insertCommit(newCommit);

		// If a later commit exists on this branch, it now follows the new commit. It is
		// re-inserted with the new commit as its first parent, so the branch chain stays linked.
		if (index < existingCommits.size()) {
			commitDescriptorIndex.insertCommit(adjustParent(existingCommits.get(index), newCommit,
					commitDescriptorIndex));
		}

		// This runs last, so the merge check sees the adjusted parents of the commit.
		checkForMergeRollback(newCommit, commitDescriptorIndex);
	}

	/** Trigger a merge rollback if the given commit is detected to be a likely merge commit */
	private void checkForMergeRollback(ParentedCommitDescriptor newCommit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		if (newCommit.getFirstParentCommit() == null) {
			// nothing to do here without a parent commit
			return;
		}

		// This is the time from the first parent to the new commit. Only offsets from 10 to 100
		// inclusive count as a possible merge; for example, parent 1000 and commit 1050 gives 50,
		// which qualifies.
		long offset = newCommit.getTimestamp() - newCommit.getFirstParentCommit().getTimestamp();
		if (offset < PARENT_COMMIT_MERGE_MIN_OFFSET || offset > PARENT_COMMIT_MERGE_MAX_OFFSET) {
			return;
		}

		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(newCommit,
				commitDescriptorIndex);
		if (rollbackParents.isEmpty()) {
			return;
		}

		LOGGER.warn("Performing rollback caused by " + newCommit + " to " + rollbackParents + " in project " + project +
				" caused by possible merge of external uploads.");

		// Each rollback target is one time unit before the sibling commit, so the rollback also
		// covers that sibling commit itself.
		RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(CollectionUtils.map(
				rollbackParents, p -> new CommitDescriptor(p.getBranchName(), p.getTimestamp() - 1)
		));

		this.jobQueue.insertJob(new JobDescriptor(project, RollbackTrigger.class, schedulingCommit, true));
	}

	/** Find all other commits (on other branches) that share the same parent commit */
	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(ParentedCommitDescriptor newCommit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();
		return CollectionUtils.filter(allCommits,
				o -> !o.getBranchName().equals(newCommit.getBranchName()) &&
						o.getParentCommits().contains(newCommit.getFirstParentCommit()));
	}

	/**
	 * Adjusts the parents of the given commit to more suitable commits. If
	 * {@code onlyMergeParents} is set, the first parent is kept unchanged.
	 */
	private static ParentedCommitDescriptor adjustParents(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex, boolean onlyMergeParents) throws StorageException,
			AssertionError {
		int parentsToKeep = 0;
		if (onlyMergeParents) {
			parentsToKeep = 1;
		}

		List<CommitDescriptor> parentCommits = commit.getParentCommits();
		if (parentCommits.size() <= parentsToKeep) {
			return commit;
		}

		List<CommitDescriptor> newParents = new ArrayList<>();
		for (int i = 0; i < parentsToKeep; i++) {
			newParents.add(parentCommits.get(i));
		}

		for (int i = parentsToKeep; i < parentCommits.size(); i++) {
			newParents.add(determineAdjustedParent(commit, parentCommits.get(i), commitDescriptorIndex));
		}

		return new ParentedCommitDescriptor(commit, newParents);
	}

	/** Update the given {@code parentCommit} to point to a more suitable commit */
	private static CommitDescriptor determineAdjustedParent(ParentedCommitDescriptor commit,
			CommitDescriptor parentCommit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		// The window runs from 10 to 100 after the parent and must end before the commit itself.
		// For example, parent 1000 and commit 1050 give the window 1010 to 1049. Commit 1005 gives
		// an empty window (max 1004 < min 1010), and the parent is kept.
		long minMergeTimestamp = parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MIN_OFFSET;
		long maxMergeTimestamp = Math.min(commit.getTimestamp() - 1,
				parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);
		if (maxMergeTimestamp < minMergeTimestamp) {
			return parentCommit;
		}

		// The bounds are widened by one on each side, so both ends of the window are included in
		// the result.
		List<CommitDescriptor> potentialNewParents = commitDescriptorIndex.getAllCommitsOnBranchBetween(
				new CommitDescriptor(parentCommit.getBranchName(), minMergeTimestamp - 1),
				new CommitDescriptor(parentCommit.getBranchName(), maxMergeTimestamp + 1)
		);

		if (potentialNewParents.isEmpty()) {
			return parentCommit;
		}

		// The latest commit on the parent's branch inside the window replaces the original parent.
		return Collections.max(potentialNewParents);
	}

	/**
	 * Makes {@code newParent} the first parent of {@code adjustee}, keeping the old first
	 * parent if it is not reachable from the new one.
	 */
	private static ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor adjustee,
			ParentedCommitDescriptor newParent, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<CommitDescriptor> newParents = new ArrayList<>();
		newParents.add(newParent);

		if (adjustee.getFirstParentCommit() != null && !isTransitivelyReachable(adjustee.getFirstParentCommit(),
				newParent, commitDescriptorIndex)) {
			newParents.add(adjustee.getFirstParentCommit());
		}

		// Other parents on the same branch as the new parent are dropped, because the new parent
		// already represents that branch.
		newParents.addAll(CollectionUtils.filter(adjustee.getOtherParentCommits(),
				p -> !p.getBranchName().equals(newParent.getBranchName())));

		return new ParentedCommitDescriptor(adjustee, newParents);
	}

	/**
	 * Checks whether the commit specified by {@code searchTarget} is reachable from the
	 * {@code searchStart} commit by following only first parent commits
	 */
	private static boolean isTransitivelyReachable(CommitDescriptor searchTarget,
			CommitDescriptor searchStart, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Once searchStart is older than the target, walking further along first parents can never
		// reach it, so the search stops.
		while (searchTarget.getTimestamp() <= searchStart.getTimestamp()) {
			if (searchTarget.equals(searchStart)) {
				return true;
			}

			// Every commit on the first-parent chain must be present in the index, because the
			// result of getCommit is dereferenced directly.
			searchStart = commitDescriptorIndex.getCommit(searchStart).getFirstParentCommit();
			if (searchStart == null) {
				return false;
			}
		}
		return false;
	}

	private void scheduleJobsFromHints(JobDescriptor job, List<CommitDescriptor> schedulingHints) {
		for (CommitDescriptor schedulingHint : schedulingHints) {
			// This skips hints for which a job of the same trigger is already queued or running
			// for that commit.
			if (!existsJob(job.getTriggerName(), schedulingHint, true)) {
				scheduleJob(new JobDescriptor(project, job.getTriggerType(), job.getTriggerName(),
						schedulingHint, job.isRollbackRelevant()));
			}
		}
	}

	/** Pass a delta to a new job produced by a different job. */
	private void assignDeltaToJob(JobDescriptor job, BlockTrigger trigger, String store,
			String deltaId) {
		if (jobQueue.assignDeltaToExistingJob(job, trigger, store, deltaId)) {
			return;
		}

		CCSMAssert.isFalse(job.getOutputCommit() == null,
				"May not spawn jobs from an invalid commit. Job: " + job);

		// We create a new CommitDescriptor. If the old commit is a rich commit (or is any other
		// class), we will lose any auxiliary data, but that is necessary because for a job
		// inserted into the queue, we may only have ParentedCommitDescriptors.
		List<CommitDescriptor> parents = Collections.emptyList();
		if (job.getOutputCommit() instanceof ParentedCommitDescriptor) {
			parents = ((ParentedCommitDescriptor) job.getOutputCommit()).getParentCommits();
		}
		CommitDescriptor schedulingCommit = new ParentedCommitDescriptor(job.getOutputCommit(),
				parents);

		// just set the delta to be scheduled later on...
		JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK, trigger.getName(),
				schedulingCommit, job.isRollbackRelevant());
		newJob.addInputDeltaName(store, deltaId);
		scheduleJob(newJob);
	}

	/** Return whether we have any jobs left for the given branch. */
	private boolean areJobsLeftForBranch(String branch) {
		// Assigned jobs without a scheduling commit belong to no branch.
		for (JobDescriptor job : globalState.getAssignedJobs(getProject())) {
			CommitDescriptor schedulingCommit = job.getSchedulingCommit();
			if (schedulingCommit != null && schedulingCommit.getBranchName().equals(branch)) {
				return true;
			}
		}
		return jobQueue.areJobsLeftForBranch(branch);
	}

	/** Marks a {@link JobDescriptor} as completed. */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex,
			IStorageSystemProvider rootStorageSystemProvider, SpecificationLoader specificationLoader)
					throws TriggerCompilationException, StorageException {

		CommitDescriptor outputCommit = job.getOutputCommit();
		// A rollback request ends handling here. No progress accounting and no post-trigger action
		// run for this job.
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			performRequestedRollback(job);
			return;
		}

		if (RichCommitDescriptor.isScheduleExternalDataTriggers(outputCommit)) {
			scheduleExternalDataTriggers();
		}

		ITrigger trigger = getTrigger(job);

		updateProgressForCompletedJob(job, trigger);

		// Post-revision triggers run only when a periodic trigger produced a real commit with at
		// least one output delta.
		if (trigger.isPeriodic() && outputCommit != null && !RichCommitDescriptor.isOnlyHints(outputCommit)
				&& !job.getOutputDeltaNames().isEmpty()) {
			schedulePostRevisionTriggers(analysisState, outputCommit, rootStorageSystemProvider);
		}

		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE:
			break;
		case DISCARD_PENDING_FUTURE_JOBS:
			discardScheduledJobs(deltaIndex, outputCommit);
			// Queued jobs are discarded first. A forced run then restarts every periodic trigger,
			// except those that are exhausted or already pending.
			schedulePeriodicJobs(0, true);
			break;
		case DELETE_PROJECT:
			discardScheduledJobs(deltaIndex, null);
			break;
		case REANALYZE_PROJECT:
			performReanalysis(deltaIndex, rootStorageSystemProvider, specificationLoader);
			break;
		default:
			CCSMAssert.fail("Unknown action: " + trigger.getPostTriggerSchedulerAction());
		}

	}

	/** Schedules all triggers that require external data in order to run. */
	private void scheduleExternalDataTriggers() {
		if (triggers == null) {
			return;
		}
		for (BlockTrigger trigger : triggers) {
			if (!trigger.isExternalDataTrigger()) {
				continue;
			}
			// Only the queue is checked, so a running job of the same trigger does not prevent a
			// new one.
			if (jobQueue.existsJobForCommit(trigger.getName(), null)) {
				// there is already a scheduled job for this commit (e.g. null)
				continue;
			}

			scheduleJob(new JobDescriptor(project, ETriggerType.BLOCK, trigger.getName(),
					null, trigger.isRollbackRelevant()));
		}
	}

	/** Performs a rollback requested by the trigger of the given job. */
	private void performRequestedRollback(JobDescriptor job) {
		LOGGER.warn("Performing rollback on request of trigger " + job.getTriggerName() + " to "
				+ job.getOutputCommit() + " in project " + project);

		// The output commit must be a RichCommitDescriptor. Each of its hints resets progress on
		// that branch.
		for (CommitDescriptor commit : ((RichCommitDescriptor) job.getOutputCommit()).getSchedulingHints()) {
			progressRecorder.reset(commit);
		}
		this.jobQueue.insertJob(new JobDescriptor(project, RollbackTrigger.class,
				job.getOutputCommit(), true));

		analysisState = EAnalysisState.getAnalysisStateAfterRollback(analysisState);
	}

	/**
	 * Discards all stored data for this project and completely restarts the project
	 * creation process.
	 */
	private void performReanalysis(DeltaIndex deltaIndex, IStorageSystemProvider storageSystemProvider,
			SpecificationLoader specificationLoader)
					throws StorageException, TriggerCompilationException {
		// Queued jobs and their deltas are dropped before the project is recreated; running jobs
		// are not affected.
		discardScheduledJobs(deltaIndex, null);
		progressRecorder = new AnalysisProgressRecorder();

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				storageSystemProvider.openStorageSystem(project));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(storageSystemProvider);

		// directly remove from project index; the old info is restored if re-creation fails
		ProjectInfo oldProjectInfo = projectIndex.getValue(project);
		// The project entry is removed before it is recreated, and restored only if recreation
		// throws ProjectConfigurationException.
		projectIndex.removeValue(project);

		// we must not reuse the current embedded profile when re-creating the project
		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		projectConfiguration.setEmbeddedProfile(null);
		try {
			new ProjectCreator(storageSystemProvider, specificationLoader, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS)
							.createProject(projectConfiguration, false, false);
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project " + projectConfiguration.getName(), e);
			projectIndex.setValue(project, oldProjectInfo);
		}

		// The storage system is reopened after recreation, so triggers are read from the new
		// project data.
		projectStorageSystem = new SchemaAwareStorageSystem(
				storageSystemProvider.openStorageSystem(project));

		// we can now actually reload the triggers
		cachedPerformanceIndex = null;
		cachedProgressIndex = null;
		cachedBranchAnalysisStateIndex = null;
		workDone.clear();
		workOpen.clear();
		loadTriggers(projectStorageSystem, specificationLoader,
				IndexUtils.getGlobalPartition(storageSystemProvider));
		analysisState = EAnalysisState.INITIAL_ANALYSIS;

		IndexUtils.openPerformanceIndex(project, storageSystemProvider)
				.setStateChange(EAnalysisState.INITIAL_ANALYSIS);

		// loadTriggers above has already scheduled periodic triggers that are not exhausted.
		// Clearing this set and then forcing a run also restarts the triggers that were exhausted
		// before.
		nonScheduledTriggers.clear();
		schedulePeriodicJobs(0, true);
	}

	/** Update work done and open based on the completed job. */
	private void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger)
			throws TriggerCompilationException {
		if (!isJobIgnoredForCost(job)) {
			// Done work grows by the expected cost of this step, while open work shrinks by the
			// full expected cost added in updateProgress.
			workDone.inc(job.getSchedulingCommit(), trigger.getExpectedCost().getCost());
			workOpen.inc(job.getSchedulingCommit(), -trigger.getExpectedOverallCost());
		}
		// Timestamps are kept only for commits that are still queued or assigned to a worker.
		progressRecorder.discardUnusedTimestamps(globalState.getAssignedJobs(project),
				jobQueue.getAllNonNullSchedulingCommits());
	}

	/** Adds triggers that are set to start after each revision in the current {@link EAnalysisState}. */
	private void schedulePostRevisionTriggers(EAnalysisState currentState,
			CommitDescriptor commit, IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(project));
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		for (Class<? extends PrivilegedTriggerBase> triggerClass : triggerIndex
				.getPostRevisionAnalysisTriggers(currentState)) {
			scheduleJob(new JobDescriptor(project, triggerClass, commit));
		}
	}

	/**
	 * Discards all scheduled job for the {@link ProjectSchedulerState#project} this
	 * instance refers to. Note that assigned (i.e. running) jobs will not be
	 * removed.
	 *
	 * @param preserveCommit
	 *            If not <code>null</code>, the timestamps of this commit and its
	 *            scheduling hints are used to reset the progress of their branches.
	 *            Jobs associated with the given commit will not be cleared.
	 */
	private void discardScheduledJobs(DeltaIndex deltaIndex, CommitDescriptor preserveCommit)
			throws StorageException {
		// Discarding jobs also restarts period counting for all periodic triggers.
		periodicExecutionCounts = null;

		Map<String, Long> timestampForBranch = buildTimestampForBranchMap(preserveCommit);

		for (Map.Entry<String, Long> entry : timestampForBranch.entrySet()) {
			// Progress on each affected branch is reset to the preserved timestamp before the
			// queue is pruned.
			progressRecorder.reset(new CommitDescriptor(entry.getKey(), entry.getValue()));
		}

		Set<String> discardDeltaNames = jobQueue.discardScheduledJobs(preserveCommit,
				timestampForBranch, this::getTrigger);
		// the commits of the rolled back branches whose jobs were discarded are analysed again, not finished
		Set<CommitDescriptor> queuedCommits = jobQueue.getAllNonNullSchedulingCommits();
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			if (commit.getTimestamp() > timestampForBranch.getOrDefault(commit.getBranchName(), Long.MAX_VALUE)
					&& !queuedCommits.contains(commit)) {
				workOpen.remove(commit);
				workDone.remove(commit);
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Batch removing deltas: " + discardDeltaNames);
		}
		deltaIndex.removeValues(new ArrayList<>(discardDeltaNames));
	}

	/**
	 * Returns a map from branch name to timestamp, built from the given commit and,
	 * for rich commits, its scheduling hints.
	 */
	private static Map<String, Long> buildTimestampForBranchMap(
			CommitDescriptor preserveCommit) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		if (preserveCommit != null) {
			timestampForBranch.put(preserveCommit.getBranchName(), preserveCommit.getTimestamp());
			if (preserveCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor commit : ((RichCommitDescriptor) preserveCommit).getSchedulingHints()) {
					// The preserved commit's own branch always wins over its hints. For other
					// branches, the first hint seen is used.
					timestampForBranch.putIfAbsent(commit.getBranchName(), commit.getTimestamp());
				}
			}
		}
		return timestampForBranch;
	}

	/** Return the name of this project. */
	public String getProject() {
		return project;
	}

	/**
	 * Init the reference to the {@link SchedulerState} for updating job queues
	 * appropriately.
	 */
	public void initGlobalState(SchedulerState globalState) {
		// The reference is transient, so it is set once after construction or deserialization. A
		// second call is a fatal error.
		if (this.globalState != null) {
			CCSMAssert.fail("Trying to re-init scheduler state on project state although it is already set."
					+ " This should never happen!");
		}

		this.globalState = globalState;
	}
}
