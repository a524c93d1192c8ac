package org.solmerio.engine.index.run;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The scheduler of the analysis: it keeps the queue of jobs of every project in
 * a {@link SchedulerState}, loads the triggers of the projects, schedules
 * periodic and maintenance jobs, collects the jobs completed by the
 * {@link Worker}s, turns their output deltas into new jobs, and assigns queued
 * jobs to free workers through the {@link WorkerIndex}. One scheduler runs per
 * storage; its state is persisted after each iteration.
 */
public class Scheduler extends IndexRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class);

	/** The channel on which workers wake up the scheduler. */
	public static final String WAKEUP_CHANNEL = "scheduler-wakeup";

	/** Prefix of the branches whose commits are not analyzed. */
	private static final String IGNORED_BRANCH_PREFIX = "-ignored-";

	/** The time a worker may go without publishing its status before it is considered dead. */
	private static final long WORKER_TIMEOUT_MILLIS = 5 * 60 * 1000L;

	/** The longest time between two iterations. */
	private static final long MAX_SLEEP_MILLIS = 1000L;

	/** The state of the scheduling. */
	private SchedulerState state;

	/** The projects whose triggers are loaded (or failed to load). */
	private final Set<String> projectsWithTriggers = new HashSet<>();

	/** The seconds passed since the start when periodic jobs were last scheduled. */
	private long lastPeriodicSecond = -1;

	/** The start time in milliseconds. */
	private long startMillis;

	/** The minute for which maintenance jobs were last scheduled. */
	private LocalDateTime lastMaintenanceMinute;

	/** Used to wait for wake-up messages. */
	private final Object wakeupMonitor = new Object();

	/** Whether a wake-up message arrived since the last iteration. */
	private boolean wakeupPending = false;

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		messageBroker.registerListener(WAKEUP_CHANNEL, message -> wakeUp());
		Thread thread = new Thread(this::runLoop, "Scheduler");
		thread.setDaemon(true);
		thread.start();
	}

	/** Wakes the scheduler up for its next iteration. */
	private void wakeUp() {
		synchronized (wakeupMonitor) {
			wakeupPending = true;
			wakeupMonitor.notifyAll();
		}
	}

	/** Runs the scheduling until the thread is interrupted. */
	private void runLoop() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (state == null) {
					initialize();
				}
				iterate();
				waitForNextIteration();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Throwable t) {
				LOGGER.error("Error in scheduler: " + t.getMessage(), t);
				state = null;
				errorSleep();
			}
		}
	}

	/** Waits until woken up or the maximal sleep time passed. */
	private void waitForNextIteration() throws InterruptedException {
		synchronized (wakeupMonitor) {
			if (!wakeupPending) {
				wakeupMonitor.wait(MAX_SLEEP_MILLIS);
			}
			wakeupPending = false;
		}
	}

	/**
	 * Initializes the state: the persisted state is taken up (jobs of the previous
	 * run that were assigned are queued again), stale worker entries are removed (the
	 * workers alive publish their status again) and the triggers of all live projects are loaded.
	 */
	/* package */ void initialize() throws StorageException, TriggerCompilationException {
		SchedulerState persistedState = workerIndex.getSchedulerInformationAccess().retrieveState();
		Set<String> liveProjects = determineLiveProjects(projectIndex);
		state = persistedState == null ? new SchedulerState() : persistedState;
		workerIndex.getJobAssignmentAccess().deleteAllEntries();
		workerIndex.getWorkerStatusAccess().deleteAllEntries();
		projectsWithTriggers.clear();
		startMillis = System.currentTimeMillis();
		lastPeriodicSecond = -1;
		lastMaintenanceMinute = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		loadTriggers(liveProjects, true);
		// the jobs are queued again once the triggers they name are loaded
		for (String workerId : state.getBusyWorkers()) {
			state.reclaimOrphanedJob(workerId, liveProjects);
		}
	}

	/**
	 * Loads the triggers of the given projects; if reload is false, only of those
	 * whose triggers are not loaded yet.
	 */
	private void loadTriggers(Set<String> projects, boolean reload) throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(storageSystemProvider);
		for (String project : projects) {
			if (!reload && projectsWithTriggers.contains(project)) {
				continue;
			}
			// a project whose triggers do not compile is tried again on the next reload only
			projectsWithTriggers.add(project);
			try {
				state.getOrCreateProjectState(project, storageSystemProvider)
						.loadTriggers(getProjectStorageSystem(project), specLoader, globalPartition);
			} catch (TriggerCompilationException e) {
				LOGGER.error("Could not load the triggers of project " + project + ": " + e.getMessage(), e);
			}
		}
	}

	/** Performs one iteration of the scheduling. */
	/* package */ void iterate() throws StorageException, TriggerCompilationException {
		Set<String> liveProjects = determineLiveProjects(projectIndex);
		projectsWithTriggers.retainAll(liveProjects);
		ESchedulerCommand command = workerIndex.getSchedulerCommandAccess().remove();
		loadTriggers(liveProjects, command == ESchedulerCommand.RELOAD);

		state.integrateExternalJobs(workerIndex, storageSystemProvider);
		state.scheduleExternallyStartedTriggers(
				workerIndex.getExternalSchedulingAccess().extractExternallyStartedTriggers(),
				storageSystemProvider);

		List<String> liveWorkers = handleWorkers(liveProjects);
		handleCompletedJobs(liveWorkers);
		schedulePeriodicJobs();

		List<String> freeWorkers = new ArrayList<>();
		for (String workerId : liveWorkers) {
			if (!state.isWorkerAssigned(workerId)) {
				freeWorkers.add(workerId);
			}
		}
		state.assignJobs(freeWorkers, workerIndex, liveProjects, storageSystemProvider, messageBroker);
		int busyWorkers = liveWorkers.size() - freeWorkers.size();

		state.publishProgress(storageSystemProvider, IndexUtils.getGlobalPartition(storageSystemProvider)
				.openGlobalIndex(PerformanceMetricsIndex.class, null), liveProjects);
		List<String> removedProjects = state.removeUnusedProjectStates(projectIndex.getAllKeys());
		workerIndex.getSchedulerInformationAccess().persistState(state, removedProjects);
		state.resetDirtyProjects();
		workerIndex.getSchedulerInformationAccess().updateStatusSummary(new SchedulerStatusSummary(
				System.currentTimeMillis(), state.getJobQueueSize(liveProjects), liveWorkers.size(),
				busyWorkers));
	}

	/**
	 * Returns the live workers. Workers that did not publish their status within the
	 * timeout are considered dead: their job is queued again and their entries are
	 * removed.
	 */
	private List<String> handleWorkers(Set<String> liveProjects) throws StorageException {
		List<String> liveWorkers = new ArrayList<>();
		long now = System.currentTimeMillis();
		PairList<String, WorkerStatus> workers = workerIndex.getWorkerStatusAccess().listWorkers();
		for (int i = 0; i < workers.size(); i++) {
			String workerId = workers.getFirst(i);
			if (now - workers.getSecond(i).getLastRefreshed().getTime() > WORKER_TIMEOUT_MILLIS) {
				LOGGER.warn("Worker " + workerId + " is considered dead.");
				state.reclaimOrphanedJob(workerId, liveProjects);
				workerIndex.getWorkerStatusAccess().deleteEntry(workerId);
				workerIndex.getJobAssignmentAccess().deleteEntries(workerId);
			} else {
				liveWorkers.add(workerId);
			}
		}
		return liveWorkers;
	}

	/**
	 * Takes the completed jobs from the worker index: their output deltas become
	 * input of the triggers expecting them, and the job's project state handles the
	 * completion (follow-up jobs, rollbacks, project deletion or reanalysis).
	 */
	private void handleCompletedJobs(List<String> workers)
			throws StorageException, TriggerCompilationException {
		List<String> busyWorkers = new ArrayList<>();
		for (String workerId : workers) {
			if (state.isWorkerAssigned(workerId)) {
				busyWorkers.add(workerId);
			}
		}
		List<JobDescriptor> completedJobs = workerIndex.getJobAssignmentAccess()
				.removeCompletedJobs(busyWorkers);
		for (int i = 0; i < busyWorkers.size(); i++) {
			JobDescriptor job = completedJobs.get(i);
			if (job == null) {
				continue;
			}
			state.completeJob(busyWorkers.get(i));
			LOGGER.debug("Job " + job + " completed with state " + job.getState());
			PairList<String, String> outputDeltas = job.getOutputDeltaNames();
			for (int j = 0; j < outputDeltas.size(); j++) {
				state.insertNewDeltaFromJob(job, outputDeltas.getFirst(j), outputDeltas.getSecond(j),
						storageSystemProvider);
			}
			if (job.getTriggerType() == ETriggerType.BLOCK && outputDeltas.isEmpty()
					&& projectsWithTriggers.contains(job.getProjectName())) {
				state.markAsExhausted(job);
			}
			state.completeJob(job, deltaIndex, storageSystemProvider, specLoader);
			removeUnusedDeltas(job);
		}
	}

	/** Removes the input deltas of the completed job that no other job uses. */
	private void removeUnusedDeltas(JobDescriptor job) throws StorageException {
		List<String> unusedDeltas = new ArrayList<>();
		for (String delta : job.getInputDeltaNames()) {
			if (state.isUnusedDelta(delta)) {
				unusedDeltas.add(delta);
			}
		}
		if (!unusedDeltas.isEmpty()) {
			deltaIndex.removeValues(unusedDeltas);
		}
	}

	/**
	 * Schedules the periodic triggers for every second passed since the last call,
	 * and the maintenance jobs for every minute passed.
	 */
	private void schedulePeriodicJobs() throws StorageException {
		long second = (System.currentTimeMillis() - startMillis) / 1000;
		for (long s = lastPeriodicSecond + 1; s <= second; s++) {
			state.schedulePeriodicJobs(s);
		}
		lastPeriodicSecond = Math.max(lastPeriodicSecond, second);

		LocalDateTime minute = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		while (lastMaintenanceMinute.isBefore(minute)) {
			lastMaintenanceMinute = lastMaintenanceMinute.plusMinutes(1);
			List<JobDescriptor> jobs = new ArrayList<>(PeriodicMaintenanceJobRegistry.getInstance()
					.getJobsDue(lastMaintenanceMinute));
			jobs.addAll(getScheduleOptionJobsDue(lastMaintenanceMinute));
			if (!jobs.isEmpty()) {
				state.scheduleMaintenanceJobs(jobs, storageSystemProvider);
			}
		}
	}

	/**
	 * Returns the jobs of the triggers whose schedules (fields annotated with {@link AScheduleOption})
	 * in the stored server options match the given minute; the parameter of each job is the full
	 * name (name and selector) of its option.
	 */
	private List<JobDescriptor> getScheduleOptionJobsDue(LocalDateTime minute) throws StorageException {
		List<JobDescriptor> jobs = new ArrayList<>();
		ServerOptionIndex optionIndex = IndexUtils.openGlobalIndex(storageSystemProvider, ServerOptionIndex.class);
		for (Map.Entry<String, IOption> option : ServerOptionRegistry.getInstance()
				.getOptions(ServerOptionRegistry.SERVER_CATEGORY, optionIndex).entrySet()) {
			for (Field field : option.getValue().getClass().getFields()) {
				AScheduleOption schedule = field.getAnnotation(AScheduleOption.class);
				try {
					Object cron = schedule == null ? null : field.get(option.getValue());
					if (cron instanceof String && !StringUtils.isEmpty(((String) cron).trim())
							&& ScheduleOptionUtils.matchesCronExpression((String) cron, minute)) {
						jobs.add(JobDescriptor.createMaintenanceTriggerWithParameter(
								schedule.triggerClass().asSubclass(PrivilegedTriggerBase.class), option.getKey()));
					}
				} catch (IllegalAccessException | IllegalArgumentException e) {
					LOGGER.error("Invalid schedule " + field.getName() + " of option " + option.getKey(), e);
				}
			}
		}
		return jobs;
	}

	/** Returns the ids of the projects that are neither being deleted nor reanalyzed. */
	public static Set<String> determineLiveProjects(ProjectIndex projectIndex) throws StorageException {
		Set<String> liveProjects = new HashSet<>();
		PairList<String, ProjectInfo> projects = projectIndex.getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			if (!projects.getSecond(i).isDeletingOrReanalyzing()) {
				liveProjects.add(projects.getFirst(i));
			}
		}
		return liveProjects;
	}

	/** Returns whether the commit is on a branch that is not analyzed. */
	public static boolean isOnIgnoredBranch(CommitDescriptor commit) {
		return commit != null && commit.getBranchName() != null
				&& commit.getBranchName().startsWith(IGNORED_BRANCH_PREFIX);
	}
}
