package org.solmerio.engine.index.run;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** State of the scheduling process. */
public class SchedulerState extends ProcessStatusBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Logger instance for this class. */
	private static final Logger LOGGER = Logger.getLogger(SchedulerState.class);

	/** The jobs that are currently assigned to a worker. */
	private final Map<String, JobDescriptor> assignedJobs = new HashMap<>();

	/** State for each project */
	private transient Map<String, ProjectSchedulerState> projectStates;

	/** List of projects that are dirty. */
	private transient Set<String> dirtyProjects;

	/** The next assigned sequence number. */
	private final AtomicLong sequenceNumber = new AtomicLong(1);

	/** The most recent project that was served. */
	private transient int projectSchedulingIndex;

	/** Constructor. */
	public SchedulerState() {
		// Shared with readObject so that freshly built and deserialized states start with the same
		// empty project maps.
		initTransientFields();
	}

	/** Deserializes the state and re-initializes the transient fields. */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException,
			IOException {
		// Default reading must come first to restore the assigned jobs and the sequence counter.
		// The transient fields are then rebuilt because deserialization leaves them null or zero.
		in.defaultReadObject();
		initTransientFields();
	}

	/** Init all transient fields */
	private void initTransientFields() {
		projectStates = new HashMap<String, ProjectSchedulerState>();
		dirtyProjects = new HashSet<String>();
		projectSchedulingIndex = 0;
	}

	/** Obtain the state of the project with given name. Creates if necessary. */
	public ProjectSchedulerState getOrCreateProjectState(String project,
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		// The project is marked dirty even when no state exists and none is created.
		dirtyProjects.add(project);
		ProjectSchedulerState state = projectStates.get(project);
		// With a null provider this is only a lookup and may return null.
		if (state == null && storageSystemProvider != null) {
			PerformanceIndexBase performanceIndex = IndexUtils.openPerformanceIndex(
					project, storageSystemProvider);
			state = new ProjectSchedulerState(project, this, performanceIndex);
			projectStates.put(project, state);
		}

		return state;
	}

	/** Schedules periodic jobs for all projects */
	public void schedulePeriodicJobs(long seconds) {
		for (ProjectSchedulerState projectState : projectStates.values()) {
			// Only projects for which new periodic jobs were scheduled become dirty.
			if (projectState.schedulePeriodicJobs(seconds, false)) {
				dirtyProjects.add(projectState.getProject());
			}
		}
	}

	/** Returns whether there is a job that could be assigned to a free worker. */
	public boolean hasSchedulableJobs() {
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (projectState.hasSchedulableJobs()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the delta name is unused by all jobs and could thus be
	 * deleted.
	 */
	public boolean isUnusedDelta(String deltaName) {
		// A delta still read by a running job is in use, even if no queued job needs it.
		for (JobDescriptor job : assignedJobs.values()) {
			if (job.hasInputDeltaName(deltaName)) {
				return false;
			}
		}
		for (ProjectSchedulerState projectState : projectStates.values()) {
			if (!projectState.isUnusedDelta(deltaName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the list of jobs that are waiting for a worker. Only contains jobs
	 * from live projects.
	 */
	public List<JobDescriptor> getJobQueue(Set<String> liveProjects) {
		List<JobDescriptor> jobQueue = new ArrayList<JobDescriptor>();

		for (ProjectSchedulerState projectState : projectStates.values()) {
			// maintenance jobs live in a fake project, we add them as well
			if (!liveProjects.contains(projectState.getProject())
					&& !"##maintenance##".equals(projectState.getProject())) {
				continue;
			}

			jobQueue.addAll(projectState.getAllJobs());
		}

		return jobQueue;
	}

	/** Returns the list of triggers for jobs in the waiting queue. */
	public List<ITrigger> getJobQueueTriggers(Set<String> liveProjects)
			throws TriggerCompilationException {
		List<ITrigger> triggers = new ArrayList<>();
		for (ProjectSchedulerState projectState : projectStates.values()) {
			// maintenance jobs live in a fake project, we add them as well
			if (!liveProjects.contains(projectState.getProject())
					&& !"##maintenance##".equals(projectState.getProject())) {
				continue;
			}

			for (JobDescriptor job : projectState.getAllJobs()) {
				triggers.add(projectState.getTrigger(job));
			}
		}
		return triggers;
	}

	/**
	 * Returns the total number of jobs that are waiting for a worker. Only counts
	 * those from live projects.
	 */
	public int getJobQueueSize(Set<String> liveProjects) {
		int size = 0;
		for (ProjectSchedulerState projectState : projectStates.values()) {
			// maintenance jobs live in a fake project, we add them as well
			if (!liveProjects.contains(projectState.getProject())
					&& !"##maintenance##".equals(projectState.getProject())) {
				continue;
			}

			size += projectState.getJobQueueSize();
		}
		return size;
	}

	/** Publishes the progress of all live projects for this iteration. */
	public void publishProgress(IStorageSystemProvider storageSystemProvider,
			PerformanceMetricsIndex performanceMetricsIndex, Set<String> liveProjects)
			throws StorageException {
		SetMap<String, CommitDescriptor> commitsInProgressByProject = new SetMap<String, CommitDescriptor>();
		for (JobDescriptor job : assignedJobs.values()) {
			// Jobs without a scheduling commit do not count as commits in progress.
			if (job.getSchedulingCommit() != null) {
				commitsInProgressByProject.add(job.getProjectName(),
						job.getSchedulingCommit());
			}
		}

		for (ProjectSchedulerState projectState : projectStates.values()) {
			// only live projects are published
			if (!liveProjects.contains(projectState.getProject())) {
				continue;
			}

			Set<CommitDescriptor> commitsInProgress = commitsInProgressByProject
					.getCollection(projectState.getProject());
			projectState.publishProgress(storageSystemProvider,
					performanceMetricsIndex, commitsInProgress);
		}
	}

	/** Returns whether the given worker is assigned a job. */
	public boolean isWorkerAssigned(String workerId) {
		return getAssignedJob(workerId) != null;
	}

	/** Returns the job that the given worker is currently assigned, if any. */
	public JobDescriptor getAssignedJob(String workerId) {
		return assignedJobs.get(workerId);
	}

	/**
	 * Re-claims the given job, e.g. because its worker is presumed dead. Returns
	 * true if the job has actually been reclaimed.
	 */
	public boolean reclaimOrphanedJob(String workerId, Set<String> liveProjects) {
		// remove job from assigned list
		JobDescriptor orphanedJob = assignedJobs.remove(workerId);

		// schedule it again, if project is live (or its a delete or reanalyze).
		if (orphanedJob != null
				&& (liveProjects.contains(orphanedJob.getProjectName()) || isDeleteOrReanalyze(orphanedJob))) {
			// The project is marked dirty before the job is queued again in its state.
			dirtyProjects.add(orphanedJob.getProjectName());
			projectStates.get(orphanedJob.getProjectName()).scheduleJob(orphanedJob);
			return true;
		}

		return false;
	}

	/**
	 * Returns whether the job is a delete or reanalyze. Such orphan jobs are
	 * scheduled again even if their project is not live.
	 */
	private static boolean isDeleteOrReanalyze(JobDescriptor job) {
		String triggerName = job.getTriggerName();
		// The check compares fully qualified class names of the two trigger types.
		return triggerName.equals(DeleteProjectTrigger.class.getName())
				|| triggerName.equals(ReanalyzeProjectTrigger.class.getName());
	}

	/**
	 * Assign jobs to free workers in round-robin fashion over the projects.
	 * 
	 * @param liveProjects
	 *            the set of live projects
	 */
	public void assignJobs(List<String> freeWorkers, WorkerIndex workerIndex,
			Set<String> liveProjects,
			IStorageSystemProvider storageSystemProvider, IMessageBroker messageBroker)
			throws StorageException, TriggerCompilationException {
		logJobQueue(liveProjects);

		// The snapshot follows the hash map's iteration order, which the round-robin index is
		// taken relative to.
		List<ProjectSchedulerState> projectStatesList = new ArrayList<ProjectSchedulerState>(
				projectStates.values());

		// Returning early also keeps the modulo below from dividing by zero when there are no
		// project states.
		if (projectStatesList.isEmpty() || freeWorkers.isEmpty()) {
			return;
		}

		ProjectSchedulingFilter filter = workerIndex.getSchedulingFilterAccess().get();

		// while we still have free workers, assign to next project in
		// round-robin fashion
		while (!freeWorkers.isEmpty()) {
			JobDescriptor nextJob = null;
			// if we don't make progress for one full iteration
			// we can stop assigning more jobs.
			for (int i = 0; i < projectStatesList.size(); ++i) {
				// The index is advanced before use, so each pass starts with the project after the
				// one served last, and the position carries over between calls. For example, with
				// three projects and an index of 2, the next project tried is at position 0.
				projectSchedulingIndex = (projectSchedulingIndex + 1)
						% projectStatesList.size();
				ProjectSchedulerState projectState = projectStatesList
						.get(projectSchedulingIndex);
				if (filter.isSchedulable(projectState.getProject())) {
					nextJob = projectState
							.extractNextAssignableJob(storageSystemProvider,
									!liveProjects.contains(projectState.getProject()));
					if (nextJob != null) {
						dirtyProjects.add(projectState.getProject());
						break;
					}
				}
			}

			if (nextJob == null) {
				break;
			}

			// assign job and remove worker from free list
			String workerId = freeWorkers.remove(0);
			// The counter is serialized with the state, so numbers keep rising from 1 across
			// restarts and no two assignments share one.
			nextJob.setSequenceNumber(sequenceNumber.getAndIncrement());
			// The local map is updated before the worker index and the wakeup message, so this
			// state already counts the worker as busy when it is notified.
			assignedJobs.put(workerId, nextJob);
			workerIndex.getJobAssignmentAccess().assignJob(workerId, nextJob);
			LOGGER.debug("Assigned job " + nextJob + " to worker " + workerId);
			messageBroker.sendMessage("waiting-worker-wakeup", workerId);
		}
	}

	/**
	 * Logs the current job queue at debug level.
	 * 
	 * @param liveProjects
	 *            {@link Set} of live project names.
	 */
	private void logJobQueue(Set<String> liveProjects) {
		// The guard avoids building the full job queue when debug output is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Current job queue:");
			getJobQueue(liveProjects).forEach(job -> LOGGER.debug("  -> " + job));
		}
	}

	/** Return ids of busy workers. */
	public List<String> getBusyWorkers() {
		// This is a copy, so later assignments do not change the returned list.
		return new ArrayList<String>(assignedJobs.keySet());
	}

	/**
	 * Removes the job assigned to this worker and returns it.
	 */
	public JobDescriptor completeJob(String workerId) {
		// This returns null if the worker had no assigned job.
		JobDescriptor job = assignedJobs.remove(workerId);
		return job;
	}

	/** Returns all assigned jobs for this project */
	public List<JobDescriptor> getAssignedJobs(String project) {
		return CollectionUtils.filter(assignedJobs.values(),
				job -> project.equals(job.getProjectName()));
	}

	/** Marks the given job as exhausted in its project state. */
	public void markAsExhausted(JobDescriptor job) {
		dirtyProjects.add(job.getProjectName());
		projectStates.get(job.getProjectName()).markAsExhausted(job);
	}

	/** Inserts a new delta created via a job into the state. */
	public void insertNewDeltaFromJob(JobDescriptor job, String store, String deltaId,
			IStorageSystemProvider rootStorageSystemProvider) {
		// Any failure, including errors, is logged and stored in a worker log instead of being
		// rethrown. The project has already been marked dirty by then.
		try {
			dirtyProjects.add(job.getProjectName());
			projectStates.get(job.getProjectName()).insertNewDeltaFromJob(job, store,
					deltaId, rootStorageSystemProvider);
		} catch (Throwable t) {
			String message = "Fatal error inserting new delta from job " + job + ": "
					+ t.toString() + "\n" + StringUtils.obtainStackTrace(t);
			LOGGER.fatal(message, t);
			logExceptionInWorkerLog(job, rootStorageSystemProvider, t, message);
		}
	}

	/**
	 * Writes an exception that occurred outside of job execution into a worker
	 * log.
	 */
	private static void logExceptionInWorkerLog(JobDescriptor job,
			IStorageSystemProvider rootStorageSystemProvider, Throwable t,
			String message) {
		try {
			LoggingEventTransport loggingEvent = new LoggingEventTransport(
					job.getTriggerName(), message, t, ELogLevel.FATAL, 0);
			// The same timestamp serves as both start and end of the synthetic log entry.
			long now = System.currentTimeMillis();

			DetailedWorkerLog detailedLog = new DetailedWorkerLog(now,
					Collections.singletonList(loggingEvent),
					EInstanceState.FAILED, null);
			ShortWorkerLog shortWorkerLog = new ShortWorkerLog("unknown",
					job.getProjectName(), // project
					job.getTriggerName(), // trigger
					now, now, 0, 1, 0, job.getOutputCommit(), 0);
			WorkerLogIndex workerLogIndex = IndexUtils
					.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(
							WorkerLogIndex.class, null);
			workerLogIndex.insertWorkerLog(shortWorkerLog, detailedLog);
		} catch (StorageException e) {
			LOGGER.fatal("Error writing worker log ", e);
		}
	}

	/** Processes jobs that have been submitted externally. */
	public void integrateExternalJobs(WorkerIndex workerIndex,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		workerIndex.getExternalSchedulingAccess().consumeExternalJobs(job -> {
			ProjectSchedulerState projectState = getOrCreateProjectState(
					job.getProjectName(), rootStorageSystemProvider);

			// Privileged jobs are accepted even when the project refuses external jobs. A project
			// state is created and marked dirty even for a job that is refused.
			if (!projectState.canAcceptExternalJobs()
					&& job.getTriggerType() != ETriggerType.PRIVILEGED) {
				return false;
			}
			projectState.scheduleJob(job);
			return true;
		});
	}

	/** Removes project states for obsolete projects. */
	public List<String> removeUnusedProjectStates(List<String> existingProjects) {
		Set<String> projects = new HashSet<String>(existingProjects);
		// Projects with a job still running on a worker keep their state even if they no longer
		// exist.
		for (JobDescriptor assigned : assignedJobs.values()) {
			if (assigned != null) {
				projects.add(assigned.getProjectName());
			}
		}
		List<String> toDelete = new ArrayList<String>();
		for (Map.Entry<String, ProjectSchedulerState> entry : projectStates.entrySet()) {
			// A state is also kept while it has schedulable jobs, and the maintenance state is
			// always kept.
			if (projects.contains(entry.getKey()) || entry.getValue()
					.hasSchedulableJobs()
					|| "##maintenance##".equals(entry.getKey())) {
				continue;
			}

			toDelete.add(entry.getKey());
			LOGGER.info("Removing project scheduler state for project "
					+ entry.getKey());
		}
		// Removal happens after iteration so the entry set is not modified while it is being
		// traversed.
		projectStates.keySet().removeAll(toDelete);
		return toDelete;
	}

	/** Completes a scheduled job and schedules follow-up jobs as needed. */
	public void completeJob(JobDescriptor job, DeltaIndex deltaIndex,
			IStorageSystemProvider rootStorageSystemProvider,
			SpecificationLoader specificationLoader) throws TriggerCompilationException,
			StorageException {
		// The project state is created if absent, so completing a job can recreate a project that
		// was removed.
		getOrCreateProjectState(job.getProjectName(), rootStorageSystemProvider)
				.completeJob(job, deltaIndex, rootStorageSystemProvider,
						specificationLoader);
	}

	/** Schedules a list of maintenance jobs */
	public void scheduleMaintenanceJobs(List<JobDescriptor> jobs,
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		ProjectSchedulerState projectState = getOrCreateProjectState(
				"##maintenance##", storageSystemProvider);
		for (JobDescriptor job : jobs) {
			// Every job is checked, so the assertion can fail after earlier jobs in the list are
			// already scheduled.
			CCSMAssert.isTrue("##maintenance##".equals(job.getProjectName()),
					"May only schedule maintenance jobs this way!");
			projectState.scheduleJob(job);
		}
	}

	/**
	 * Handle externally started triggers. Each pair consists of the project name
	 * and the trigger to schedule for it.
	 */
	public void scheduleExternallyStartedTriggers(
			PairList<String, String> externallyStartedTriggers,
			IStorageSystemProvider storageSystemProvider) throws StorageException {
		for (int i = 0; i < externallyStartedTriggers.size(); ++i) {
			getOrCreateProjectState(externallyStartedTriggers.getFirst(i),
					storageSystemProvider).externallySchedulePeriodicTrigger(
							externallyStartedTriggers.getSecond(i));
		}
	}

	/** Clears dirty projects list. */
	void resetDirtyProjects() {
		dirtyProjects.clear();
	}

	/** Returns list of dirty projects. */
	public Set<String> getDirtyProjects() {
		// The returned set is the internal one, so it reflects later changes and is emptied by
		// resetDirtyProjects.
		return dirtyProjects;
	}

	/** Sets new state for a project during update. */
	void adoptProjectState(ProjectSchedulerState projectState) {
		// This replaces any existing state for the project and does not mark the project dirty.
		projectStates.put(projectState.getProject(), projectState);

	}

}
