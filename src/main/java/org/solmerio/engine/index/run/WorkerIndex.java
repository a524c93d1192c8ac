package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to hold status information of the worker nodes.
 */
@AIndex(name = WorkerIndex.INDEX_NAME)
public class WorkerIndex extends IndexBase implements IGlobalIndex {

	/** Internal name of index. */
	public static final String INDEX_NAME = "worker";

	/** {@inheritDoc} */
	public WorkerIndex(IStore store) {
		super(store);
	}

	/** Gets an instance of a class to manage worker status. */
	public WorkerStatusAccess getWorkerStatusAccess() {
		return new WorkerStatusAccess();
	}

	/** Internal class to transparently manage worker status. */
	public class WorkerStatusAccess {

		/** Prefix for worker status entries. */
		private static final String WORKER_PREFIX = "worker:";

		/** List all current workers and their status. */
		public PairList<String, WorkerStatus> listWorkers()
				throws StorageException {
			// Entries are collected in store scan order, not in any order of worker IDs.
			final PairList<String, WorkerStatus> result = new PairList<String, WorkerStatus>();
			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value)
						throws StorageException {
					// The key prefix is stripped so callers get bare worker IDs, e.g. "worker:w1"
					// becomes "w1".
					result.add(StringUtils.stripPrefix(
							StringUtils.bytesToString(key), WORKER_PREFIX),
							(WorkerStatus) StorageUtils.deserialize(value));
				}
			};
			// Only keys starting with the worker prefix are visited, so job, scheduler and filter
			// entries in the same store are not listed.
			store.scan(WORKER_PREFIX, callback);
			// Errors raised inside the callback do not escape the scan, so they are rethrown here
			// before any result is returned.
			callback.throwCaughtException();
			return result;
		}

		/** Returns status information for the specified worker IDs. */
		public List<WorkerStatus> getWorkerStatus(List<String> workerIds)
				throws StorageException {
			// Keys keep the order of workerIds, so the returned statuses line up with the given
			// IDs by index.
			List<String> keys = CollectionUtils.map(workerIds,
					(worker) -> WORKER_PREFIX + worker);

			return CollectionUtils.mapWithException(store
					.getWithStrings(keys),
					(bytes) -> (WorkerStatus) StorageUtils
							.deserialize(bytes));
		}

		/** Publish status information. */
		public void publishStatus(String workerID, WorkerStatus status)
				throws StorageException {
			// Overwrites any earlier status of the same worker; there is one entry per worker.
			store.putWithString(WORKER_PREFIX + workerID, StorageUtils
					.serialize(status));
		}

		/**
		 * Delete all worker status entries. Used if the scheduler starts to
		 * ensure all stale entries are removed.
		 */
		public void deleteAllEntries() throws StorageException {
			// The keys are listed first and then removed, so an entry published between the two
			// calls survives.
			store.remove(StorageUtils.listKeysStartingWith(WORKER_PREFIX,
					store));
		}

		/**
		 * Deletes the status data of the given worker. This is used if a worker
		 * is considered dead and to cleanup.
		 */
		public void deleteEntry(String workerId) throws StorageException {
			store.removeWithString(WORKER_PREFIX + workerId);
		}

	}

	/** Gets an instance of a class to manage job assignments. */
	public JobAssignmentAccess getJobAssignmentAccess() {
		return new JobAssignmentAccess();
	}

	/** Internal class to manage job assignments. */
	public class JobAssignmentAccess {

		/** Prefix for job assignment. */
		private static final String ASSIGNED_JOB_PREFIX = "assigned-job:";

		/** Prefix for previous job assignment. */
		private static final String PREV_ASSIGNED_JOB_PREFIX = "prev-assigned-job:";

		/** Prefix for job completion info. */
		private static final String RETURNED_JOB_PREFIX = "returned-job:";

		/**
		 * Assigns a new job to the given worker ID.
		 * 
		 * @param workerID
		 *            ID of worker node to assign job to.
		 * @param job
		 *            Job to be scheduled.
		 */
		public void assignJob(String workerID, JobDescriptor job)
				throws StorageException {
			// Replaces the worker's previous assignment under the same key.
			store.putWithString(ASSIGNED_JOB_PREFIX + workerID, StorageUtils
					.serialize(job));
		}

		/**
		 * Stores the job with new state information as returned by the given
		 * worker.
		 * 
		 * @param workerID
		 *            ID of worker node which should send back the job
		 *            assignment.
		 * @param job
		 *            Job descriptor with new state information.
		 */
		public void returnJob(String workerID, JobDescriptor job)
				throws StorageException {
			// One returned entry per worker, overwritten by each return.
			store.putWithString(RETURNED_JOB_PREFIX + workerID, StorageUtils
					.serialize(job));
		}

		/**
		 * Retrieves a job descriptor which was assigned to a worker. This will
		 * return null if the worker has not been assigned a job or the
		 * assignment entry was removed after the job completed.
		 */
		public JobDescriptor getAssignedJob(String workerID)
				throws StorageException {
			byte[] bytes = store
					.getWithString(ASSIGNED_JOB_PREFIX + workerID);
			return (JobDescriptor) StorageUtils.deserialize(bytes);
		}

		/** Retrieves the previous job descriptor for the given worker. */
		public JobDescriptor getPreviousJob(String workerID)
				throws StorageException {
			byte[] bytes = store.getWithString(PREV_ASSIGNED_JOB_PREFIX
					+ workerID);
			return (JobDescriptor) StorageUtils.deserialize(bytes);
		}

		/**
		 * For each worker with a completed job, returns the job and deletes the
		 * assignment entry. Completed jobs are detected by the same
		 * sequence-number in the assigned and returned jobs and a complete
		 * state of the returned job. The assigned job is kept as previous job.
		 * 
		 * @param workerIds
		 *            workers to scan for completed jobs.
		 * @return a list of completed jobs, whereby {@code null} is used as an
		 *         entry, if the corresponding worker entry is missing or the
		 *         worker has no completed job as detected by the
		 *         sequence-numbers and whether it is completed.
		 */
		public List<JobDescriptor> removeCompletedJobs(List<String> workerIds)
				throws StorageException {
			// Keys are interleaved per worker, e.g. workers [a, b] give [assigned-job:a,
			// returned-job:a, assigned-job:b, returned-job:b], so worker i reads index 2i and 2i +
			// 1.
			List<String> keys = new ArrayList<>();
			for (String workerId : workerIds) {
				keys.add(ASSIGNED_JOB_PREFIX + workerId);
				keys.add(RETURNED_JOB_PREFIX + workerId);
			}

			List<JobDescriptor> jobs = CollectionUtils.mapWithException(store
					.getWithStrings(keys), (value) -> StorageUtils
					.deserialize(value));

			List<JobDescriptor> result = new ArrayList<>();
			List<String> jobsToDelete = new ArrayList<>();
			PairList<String, byte[]> jobsToCopy = new PairList<>();

			for (int i = 0; i < workerIds.size(); i++) {
				JobDescriptor assignedJob = jobs.get(i * 2);
				JobDescriptor returnedJob = jobs.get(i * 2 + 1);

				// Matching sequence numbers keep a stale result from an earlier assignment from
				// completing the current one.
				if (assignedJob != null
						&& returnedJob != null
						&& assignedJob.getSequenceNumber() == returnedJob
								.getSequenceNumber()
						&& returnedJob.getState().isComplete()) {
					// Only the assignment is removed; the returned entry stays until it is
					// overwritten or deleted.
					jobsToDelete.add(ASSIGNED_JOB_PREFIX + workerIds.get(i));
					// The assigned descriptor, not the returned one, becomes the previous job.
					jobsToCopy.add(PREV_ASSIGNED_JOB_PREFIX + workerIds.get(i),
							StorageUtils.serialize(assignedJob));
					result.add(returnedJob);
				} else {
					// Every worker adds exactly one element, so the result stays aligned with
					// workerIds.
					result.add(null);
				}
			}

			// The store is not touched when no job completed.
			if (!jobsToDelete.isEmpty()) {
				// remove the assignments before storing them as previous jobs
				store.removeWithStrings(jobsToDelete);

				store.putWithStrings(jobsToCopy);
			}

			return result;
		}

		/**
		 * This is used during startup when the scheduler is initializing. This
		 * will remove all jobs to avoid having stale data.
		 */
		public void deleteAllEntries() throws StorageException {
			// The three prefixes are listed and removed one after another, not in one call.
			store.remove(StorageUtils.listKeysStartingWith(
					ASSIGNED_JOB_PREFIX, store));
			store.remove(StorageUtils.listKeysStartingWith(
					PREV_ASSIGNED_JOB_PREFIX, store));
			store.remove(StorageUtils.listKeysStartingWith(
					RETURNED_JOB_PREFIX, store));
		}

		/**
		 * Delete the assigned, previous and returned job entries for the given
		 * worker.
		 * <p>
		 * This method will not lock the store, and care must be taken that it
		 * is only used when the scheduler is not running.
		 */
		public void deleteEntries(String workerId) throws StorageException {
			// All three keys of the worker are removed in a single call.
			store.removeWithStrings(Arrays.asList(ASSIGNED_JOB_PREFIX
					+ workerId, PREV_ASSIGNED_JOB_PREFIX + workerId,
					RETURNED_JOB_PREFIX + workerId));
		}

	}

	/** Gets an instance of a class to manage scheduler information. */
	public SchedulerInformationAccess getSchedulerInformationAccess() {
		return new SchedulerInformationAccess();
	}

	/** Internal class to manage status of the scheduler. */
	public class SchedulerInformationAccess {

		/** Key used to store scheduler state. */
		private static final String SCHEDULER_STATE_KEY = "scheduler.state";

		/** Key prefix used to store project scheduler state. */
		private static final String SCHEDULER_PROJECT_STATE_PREFIX = "project.state:";

		/** Key used to store the summary of scheduler status. */
		private static final String SCHEDULER_SUMMARY_KEY = "scheduler.summary";

		/**
		 * Persists the current state as well as the states of the dirty
		 * projects, and removes the states of the removed projects.
		 */
		public void persistState(SchedulerState state,
				List<String> removedProjects) throws StorageException {
			PairList<String, byte[]> keysValues = new PairList<String, byte[]>();

			// The global state is always written, even when no project is dirty.
			keysValues.add(SCHEDULER_STATE_KEY,
					StorageUtils.serialize(state));

			// Removed projects are left out, so a project's state is never written back after
			// being deleted in this call.
			for (String project : CollectionUtils.differenceSet(
					state.getDirtyProjects(), removedProjects)) {
				ProjectSchedulerState projectState = state
						.getOrCreateProjectState(project, null);
				// Projects for which no state is returned are not written.
				if (projectState != null) {
					keysValues.add(
							SCHEDULER_PROJECT_STATE_PREFIX + project, StorageUtils
									.serialize(projectState));
				}
			}

			if (!removedProjects.isEmpty()) {
				// remove before we insert to ensure the correct state
				store.removeWithStrings(CollectionUtils.map(
						removedProjects, (project) -> SCHEDULER_PROJECT_STATE_PREFIX
								+ project));
			}

			// Runs after the removal, so the written project states are not deleted by it.
			store.putWithStrings(keysValues);
		}

		/** Retrieves the (complete) current state of the scheduler. */
		public SchedulerState retrieveState() throws StorageException {
			// The global state is loaded first because every project state is initialised with it
			// before being adopted.
			final SchedulerState state = (SchedulerState) StorageUtils
					.deserialize(store.getWithString(SCHEDULER_STATE_KEY));

			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value)
						throws StorageException {
					ProjectSchedulerState projectSchedulerState = (ProjectSchedulerState) StorageUtils
							.deserialize(value);
					projectSchedulerState.initGlobalState(state);

					state.adoptProjectState(projectSchedulerState);
				}
			};
			store.scan(SCHEDULER_PROJECT_STATE_PREFIX, callback);
			// An error from any project entry is rethrown, so a partially assembled state is never
			// returned.
			callback.throwCaughtException();

			return state;
		}

		/** Retrieves the status summary of the scheduler. */
		public SchedulerStatusSummary getStatusSummary()
				throws StorageException {
			return (SchedulerStatusSummary) StorageUtils.deserialize(store
					.getWithString(SCHEDULER_SUMMARY_KEY));
		}

		/** Updates the status summary of the scheduler. */
		public void updateStatusSummary(SchedulerStatusSummary summary)
				throws StorageException {
			store.putWithString(SCHEDULER_SUMMARY_KEY, StorageUtils
					.serialize(summary));
		}

		/**
		 * Returns a list of all the jobs in the queue in the order they should
		 * be scheduled
		 * 
		 * @throws StorageException
		 *             in case there is an exception in the underlying key-value
		 *             store.
		 */
		public List<JobDescriptor> retrieveJobQueue(ProjectIndex projectIndex)
				throws StorageException {
			// Reloads the whole state from the store on every call.
			return retrieveState().getJobQueue(
					Scheduler.determineLiveProjects(projectIndex));
		}

	}

	/** Gets an instance of a class to manage scheduler commands. */
	public SchedulerCommandAccess getSchedulerCommandAccess() {
		return new SchedulerCommandAccess();
	}

	/** Internal class to manage scheduler commands. */
	public class SchedulerCommandAccess {

		/** Key value used to store commands. */
		private static final String KEY = "scheduler.command";

		/** Set the scheduler command value. */
		public void set(ESchedulerCommand command) throws StorageException {
			// The command is stored by constant name, so renaming a constant makes previously
			// stored values unreadable as that constant.
			store.putWithString(KEY, StringUtils
					.stringToBytes(command.name()));
		}

		/** Read the current scheduler command value. */
		public ESchedulerCommand read() throws StorageException {
			byte[] value = store.getWithString(KEY);

			// Stays null when no command is stored.
			ESchedulerCommand command = null;
			if (value != null) {
				command = EnumUtils.valueOf(ESchedulerCommand.class,
						StringUtils.bytesToString(value));

			}

			return command;
		}

		/**
		 * Reads the current scheduler command value and removes it from the
		 * store.
		 */
		public ESchedulerCommand remove() throws StorageException {
			ESchedulerCommand command = read();
			// The key is removed only when a command was read.
			if (command != null) {
				store.removeWithString(KEY);
			}

			return command;
		}
	}

	/** Gets an instance of a class for external scheduling. */
	public ExternalSchedulingAccess getExternalSchedulingAccess() {
		return new ExternalSchedulingAccess();
	}

	/** Internal class to manage externally scheduled jobs. */
	public class ExternalSchedulingAccess {

		/** Prefix used to store externally scheduled jobs. */
		private static final String EXTERNAL_JOB_PREFIX = "ext-job:";

		/**
		 * Prefix used to store externally triggerd periodic scheduling
		 * requests.
		 */
		private static final String EXTERNAL_TRIGGER_PREFIX = "ext-periodic:";

		/**
		 * Schedules external jobs. Note that this will not inform any worker
		 * and only persist the job.
		 */
		public void scheduleExternalJob(JobDescriptor job)
				throws StorageException {
			// Locks on the class object, so choosing a free key and storing the job happen
			// together for all instances in this JVM.
			synchronized (ExternalSchedulingAccess.class) {
				store.putWithString(getUniqueJobKey(job), StorageUtils
						.serialize(job));
			}
		}

		/** Creates a unique key for a job. */
		private String getUniqueJobKey(JobDescriptor job)
				throws StorageException {
			return getUniqueKey(EXTERNAL_JOB_PREFIX, job);
		}

		/** Returns a unique key based on the given information. */
		private String getUniqueKey(String prefix, Serializable value)
				throws StorageException {
			// the key prefix depends on the process and the serialized value;
			// the timestamp suffix is increased until the key is unused
			String keyPrefix = prefix + ":" + ProcessIdManager.getProcessId()
					+ ":"
					+ Digester.createMD5Digest(StorageUtils.serialize(value))
					+ ":";

			// Starts at the current time and counts up until a key is free, e.g. if ...:1000 is
			// taken the key ends in 1001.
			long timestamp = System.currentTimeMillis();
			while (true) {
				String key = keyPrefix + timestamp;
				timestamp++;

				// Prefix, process ID and digest of the value make collisions rare, so the loop
				// usually ends on the first key.
				if (store.getWithString(key) == null) {
					return key;
				}
			}
		}

		/**
		 * Consume (and delete) all external jobs. The consumer returns true to
		 * delete the job from the store.
		 */
		public void consumeExternalJobs(
				final CollectionUtils.FunctionWithException<JobDescriptor, Boolean, StorageException> consumer)
				throws StorageException {
			final List<byte[]> keysToDelete = new ArrayList<>();

			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value)
						throws StorageException {
					// Keys are only recorded during the scan and removed afterwards.
					if (consumer.apply(StorageUtils.deserialize(value))) {
						keysToDelete.add(key);
					}
				}
			};
			store.scan(EXTERNAL_JOB_PREFIX, callback);
			// Consumed jobs are deleted before any callback error is rethrown, so they are not
			// handed out again.
			if (!keysToDelete.isEmpty()) {
				store.remove(keysToDelete);
			}
			callback.throwCaughtException();
		}

		/**
		 * Inserts an indicator that a trigger was started externally.
		 */
		public void insertExternallyStartedTrigger(String projectId,
				String triggerName) throws StorageException {
			// Serialises key choice and insertion for triggers across all threads in this JVM.
			synchronized (WorkerIndex.class) {
				store
						.putWithString(getUniqueExternalTriggerKey(projectId,
								triggerName), StorageUtils.serialize(new Pair<String, String>(
								projectId, triggerName)));
			}
		}

		/**
		 * Returns a unique key to store an externally triggered scheduling
		 * request.
		 */
		private String getUniqueExternalTriggerKey(String projectId,
				String trigger) throws StorageException {
			// Project ID and trigger name are concatenated before hashing, e.g. "p1" and "t1" hash
			// as "p1t1".
			return getUniqueKey(EXTERNAL_TRIGGER_PREFIX, projectId
					+ trigger);
		}

		/**
		 * Retrieves a list of all externally triggered schedule requests. This
		 * deletes all the scheduling requests from the key-value store.
		 */
		public PairList<String, String> extractExternallyStartedTriggers()
				throws StorageException {
			final List<byte[]> keys = new ArrayList<byte[]>();
			final PairList<String, String> result = new PairList<String, String>();

			ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
				@Override
				protected void callbackWithException(byte[] key, byte[] value)
						throws StorageException {
					// The key is recorded before the value is deserialised.
					keys.add(key);
					@SuppressWarnings("unchecked")
					Pair<String, String> pair = (Pair<String, String>) StorageUtils
							.deserialize(value);
					result.add(pair.getFirst(), pair.getSecond());
				}
			};
			store.scan(EXTERNAL_TRIGGER_PREFIX, callback);
			// Rethrown before removal, so if any entry fails, no request is deleted and all remain
			// for the next call.
			callback.throwCaughtException();

			if (!keys.isEmpty()) {
				store.remove(keys);
			}
			return result;
		}

	}

	/** Gets an instance of a class for project scheduling filters. */
	public SchedulingFilterAccess getSchedulingFilterAccess() {
		return new SchedulingFilterAccess();
	}

	/** Internal class for managing scheduling filter. */
	public class SchedulingFilterAccess {

		/** The key of the filter in the key-value store. */
		private static final String KEY = "scheduler.filter";

		/** Retrieves the scheduling filter information. */
		public ProjectSchedulingFilter get() throws StorageException {
			byte[] value = store.getWithString(KEY);
			if (value == null) {
				// A new default filter is returned when none is stored, so callers never get null.
				return new ProjectSchedulingFilter();
			}

			return (ProjectSchedulingFilter) StorageUtils.deserialize(value);
		}

		/** Set the scheduling filter information. */
		public void set(ProjectSchedulingFilter filter) throws StorageException {
			store.putWithString(KEY, StorageUtils.serialize(filter));
		}

	}
}
