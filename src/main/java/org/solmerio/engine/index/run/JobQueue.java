package org.solmerio.engine.index.run;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The queue of jobs currently waiting for execution. */
public class JobQueue implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(JobQueue.class);

	/**
	 * Currently scheduled jobs sorted by their scheduling commit. The scheduling
	 * commit will be null for initially created jobs but filled for "real-time"
	 * delta created jobs. The commit descriptor comparator
	 * {@link CommitDescriptor#BY_TIMESTAMP_COMPARATOR} is used to sort the jobs. As
	 * a result they jobs in this map will be sorted, with null first, since null is
	 * less than all {@link CommitDescriptor} objects returned by
	 * {@link JobDescriptor#getSchedulingCommit()}.
	 */
	private SortedCommitToJobListMap jobsBySchedulingCommit = createJobsBySchedulingCommitMap();

	/**
	 * The map of pre-announcements per branch. For each branch, the map will contain
	 * an entry if there is at least one pre-announcement for that branch, and the
	 * entry will contain the timestamp of the pre-announcements in ascending order.
	 * <p>
	 * If a job with a scheduling commit c is executed / removed from the queue, all
	 * pre-commit entries on the same branch with a timestamp lesser equals to the
	 * timestamp of c will be discarded in this map.
	 */
	private Map<String, SortedSet<Long>> schedulingPreAnnouncements = new HashMap<>();

	/** Insert a job in the queue. */
	public void insertJob(JobDescriptor job) {
		// A job without a scheduling commit goes under the null key, which sorts first. Keys are
		// matched by the map's comparator, not by equals.
		jobsBySchedulingCommit.add(job.getSchedulingCommit(), job);
	}

	/** Inserts pre-announcements from the given commit list */
	public void insertPreAnnouncements(List<CommitDescriptor> preAnnouncementCommits) {
		for (CommitDescriptor commitDescriptor : preAnnouncementCommits) {
			// The TreeSet for a branch is created on its first announcement. Repeated timestamps
			// for a branch are kept only once.
			schedulingPreAnnouncements.computeIfAbsent(commitDescriptor.getBranchName(),
					x -> new TreeSet<>()).add(commitDescriptor.getTimestamp());
		}
	}

	/** Returns true if the job queue contains zero jobs. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Returns true if a delta with the given name is not used by any of the queued
	 * jobs.
	 */
	public boolean isUnusedDelta(String deltaId) {
		// This is a linear scan over every queued job.
		for (JobDescriptor queuedJob : jobsBySchedulingCommit.getValues()) {
			if (queuedJob.hasInputDeltaName(deltaId)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Extract a job for the given worker.
	 *
	 * @param assignedJobs
	 *            Jobs currently assigned to the worker.
	 * @param isDeleting
	 *            true if the worker is currently in the process of self-deleting.
	 * @return the job to be preformed by the worker, or null if no suitable job was
	 *         found.
	 */
	public JobDescriptor extractNextAssignableJob(List<JobDescriptor> assignedJobs,
			CommitDescriptorIndex commitDescriptorIndex, boolean isDeleting,
			CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver)
			throws StorageException, TriggerCompilationException {

		// The finder works on the live queue and announcement map. Removal from the queue happens
		// here, after a job is chosen.
		BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs,
				jobsBySchedulingCommit, schedulingPreAnnouncements, triggerResolver,
				commitDescriptorIndex, isDeleting);

		JobDescriptor bestJob = jobFinder.findBestAssignableJob();
		if (bestJob != null) {
			CommitDescriptor schedulingCommit = bestJob.getSchedulingCommit();
			// The chosen job must still be queued under its own scheduling commit. Otherwise the
			// assertion fails and nothing is removed.
			CCSMAssert.isTrue(jobsBySchedulingCommit.remove(schedulingCommit, bestJob),
					"Did not find job in job queue!");
			// Empty lists are dropped so every key stands for at least one job.
			// areJobsLeftForBranch and getAllNonNullSchedulingCommits depend on this.
			if (jobsBySchedulingCommit.getCollection(schedulingCommit).isEmpty()) {
				jobsBySchedulingCommit.removeCollection(schedulingCommit);
			}

			// Announcements are discarded only after a job has actually left the queue.
			discardPreAnnouncements(schedulingCommit);
		}

		return bestJob;
	}

	/**
	 * Removes in pre-announcements on the job's branch marked older or equal to the
	 * scheduling commit
	 */
	private void discardPreAnnouncements(CommitDescriptor schedulingCommit) {
		// A null scheduling commit has no branch, so no announcements are affected.
		if (schedulingCommit == null) {
			return;
		}

		String branchName = schedulingCommit.getBranchName();
		SortedSet<Long> set = schedulingPreAnnouncements.get(branchName);
		if (set == null) {
			return;
		}
		// headSet excludes its bound, so the +1 makes it inclusive. For a commit at timestamp 100,
		// entries up to 100 are removed and 101 stays.
		set.headSet(schedulingCommit.getTimestamp() + 1).clear();
		// Empty sets are removed so the map only holds branches that still have announcements.
		if (set.isEmpty()) {
			schedulingPreAnnouncements.remove(branchName);
		}
	}

	/**
	 * This method checks whether the given trigger already exists in this queue for
	 * the given JobDescriptor. If so, the input delta identified by store and id is
	 * added to the existing job, if appropriate.
	 *
	 * @return true if an existing job was found, false otherwise.
	 */
	public boolean assignDeltaToExistingJob(JobDescriptor jobDescriptor,
			BlockTrigger trigger, String store, String deltaId) {

		// The executed job's output commit is the scheduling commit that follow-up jobs are queued
		// under.
		CommitDescriptor schedulingCommit = jobDescriptor.getOutputCommit();
		CCSMAssert.isNotNull(schedulingCommit,
				"Executed job should always have valid commit!");

		List<JobDescriptor> jobs = jobsBySchedulingCommit
				.getCollectionOrEmpty(schedulingCommit);
		for (JobDescriptor osj : jobs) {
			boolean triggersEqual = osj.getTriggerName().equals(trigger.getName());

			// A non-merging trigger adds a delta to an existing job only if that job has no delta
			// for this store yet. This gives such jobs at most one delta per store.
			boolean storeEmptyOrMergable = trigger.isMergeInputDeltas()
					|| osj.getInputDeltaNamesForStore(store).isEmpty();

			if (triggersEqual && storeEmptyOrMergable) {
				// The queued job is changed in place. Its key in the map stays the same.
				osj.addInputDeltaName(store, deltaId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Discards all scheduled jobs except those which satisfy one of the following
	 * conditions (only checked if a preserve commit is given):
	 * <ol>
	 * <li>The related trigger preserves jobs in case of rollbacks.</li>
	 * <li>The job has no scheduling commit.</li>
	 * <li>The timestamp of the scheduling commit does not exceed the timestamp given
	 * for its branch.</li>
	 * </ol>
	 *
	 * @param preserveCommit
	 *            The commit up to which jobs should be preserved. All
	 *            pre-announcements after this commit per branch will be discarded.
	 *            Null can be used to discard all scheduled jobs.
	 * @param timestampForBranch
	 *            The timestamps up to which to keep jobs per branch name. A missing
	 *            entry for a branch implies keeping all jobs of that branch.
	 * @param triggerLookup
	 *            The function to resolve the trigger for a job. Jobs whose trigger
	 *            cannot be resolved are discarded.
	 * @return All input delta IDs that were removed from jobs but not re-added.
	 */
	public Set<String> discardScheduledJobs(CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch,
			CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerLookup) {
		List<JobDescriptor> preservedJobs = new ArrayList<>();

		Set<String> deltasToDiscard = new HashSet<>();
		Set<String> deltasToPreserve = new HashSet<>();
		for (JobDescriptor queuedJobDesc : jobsBySchedulingCommit.getValues()) {
			boolean preserve = false;
			// With a null preserve commit, preserve stays false and every job is discarded.
			if (preserveCommit != null) {
				try {
					// If the trigger cannot be resolved, preserve stays false and the job is
					// discarded.
					ITrigger trigger = triggerLookup.apply(queuedJobDesc);
					/*
					 * Preserve jobs for triggers that are marked as preserving, jobs
					 * which are not scheduled by a new delta and thus do not contain a
					 * commit descriptor, and jobs not newer than the branch's timestamp.
					 */
					preserve = trigger.preserveInCaseOfRollback()
							|| queuedJobDesc.getSchedulingCommit() == null
							|| queuedJobDesc.getSchedulingCommit().getTimestamp() <=
									timestampForBranch.getOrDefault(
											queuedJobDesc.getSchedulingCommit().getBranchName(),
											Long.MAX_VALUE);
				} catch (TriggerCompilationException e) {
					LOGGER.error("Failed to obtain trigger " + queuedJobDesc.getTriggerName()
							+ " for job " + queuedJobDesc + " during discarding of jobs."
							+ " Discarding corresponding job.", e);
				}
			}

			// If the job is to be preserved add it to the preserved list and
			// add the input delta names to the preserved deltas. Otherwise
			// discard any input deltas referenced by the job.
			if (preserve) {
				// Example: with a branch timestamp of 500, a job scheduled at 500 is kept and one
				// at 501 is dropped. A branch with no entry keeps all its jobs via Long.MAX_VALUE.
				preservedJobs.add(queuedJobDesc);
				deltasToPreserve.addAll(queuedJobDesc.getInputDeltaNames());
			} else {
				deltasToDiscard.addAll(queuedJobDesc.getInputDeltaNames());
			}
		}

		// discard pre-commit announcements
		rollbackPreAnnouncements(preserveCommit, timestampForBranch);

		// now remove old jobs, re-add preserved jobs and remove unused deltas
		jobsBySchedulingCommit.clear();
		// Re-inserting rebuilds the per-commit lists in comparator order.
		preservedJobs.forEach(this::insertJob);
		// A delta used by both a discarded and a preserved job stays in use. Only deltas
		// referenced by no preserved job are returned.
		deltasToDiscard.removeAll(deltasToPreserve);
		return deltasToDiscard;
	}

	private void rollbackPreAnnouncements(CommitDescriptor preserveCommit,
			Map<String, Long> timestampForBranch) {
		// A null preserve commit clears announcements for every branch.
		if (preserveCommit == null) {

			schedulingPreAnnouncements.clear();
		} else {
			for (Map.Entry<String, SortedSet<Long>> entry : schedulingPreAnnouncements
					.entrySet()) {
				Long cutOffTimestamp = timestampForBranch.get(entry.getKey());
				// A branch without a cut-off keeps all of its announcements. tailSet includes its
				// bound, so the +1 keeps the cut-off itself: with cut-off 500, only 501 and later
				// go.
				if (cutOffTimestamp != null) {
					// remove all pre-announcements after the cut-off timestamp
					entry.getValue().tailSet(cutOffTimestamp + 1).clear();
				}
			}
		}
	}

	/**
	 * This method checks whether the given trigger already exists in this queue for
	 * the given commit descriptor.
	 */
	public boolean existsJobForCommit(String triggerName, CommitDescriptor scheduling) {
		List<JobDescriptor> jobs = jobsBySchedulingCommit
				.getCollectionOrEmpty(scheduling);
		// An unknown commit yields an empty list, so the result is false.
		return jobs.stream().filter(osj -> osj.getTriggerName().equals(triggerName))
				.findAny().isPresent();
	}

	/**
	 * This method checks whether the given trigger already exists in this queue.
	 *
	 * @return true if an existing job was found, false otherwise.
	 */
	public boolean existsJob(String triggerName) {
		return jobsBySchedulingCommit.getValues().stream()
				.filter(osj -> osj.getTriggerName().equals(triggerName)).findAny()
				.isPresent();
	}

	/**
	 * Returns true if there are jobs in the queue assigned to the given branch.
	 */
	public boolean areJobsLeftForBranch(String branchName) {
		for (CommitDescriptor scheduling : jobsBySchedulingCommit.getKeys()) {
			// The null key holds initially created jobs, which belong to no branch.
			if (scheduling != null && scheduling.getBranchName().equals(branchName)) {
				return true;
			}
		}

		return false;
	}

	/** Returns all scheduled jobs. The list will be unmodifiable but correctly sorted. */
	public UnmodifiableList<JobDescriptor> getAllJobs() {
		// The order follows the sorted keys, so null-commit jobs come first.
		return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.getValues());
	}

	/** Returns all commit descriptors used for scheduling currently. */
	public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
		// Copying into a HashSet allows the null key to be removed without touching the queue.
		Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.getKeys());
		result.remove(null);
		return result;
	}

	/** Returns the number of currently scheduled jobs. */
	public int size() {
		return jobsBySchedulingCommit.getValueCount();
	}

	/** Writes the object to the given stream. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The format is the job count, then the jobs, then the branch count, and for each branch
		// its name, its set size and its timestamps. readObject must read fields in exactly this
		// order.
		out.writeInt(size());
		for (JobDescriptor jobDescriptor : jobsBySchedulingCommit.getValues()) {
			out.writeObject(jobDescriptor);
		}

		out.writeInt(schedulingPreAnnouncements.size());
		for(Map.Entry<String, SortedSet<Long>> entry : schedulingPreAnnouncements.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeInt(entry.getValue().size());
			for(Long timestamp : entry.getValue()) {
				out.writeLong(timestamp);
			}
		}
	}

	/** Reads the object from the given stream. */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Field initializers do not run on deserialization, so both maps are recreated here. Jobs
		// go through insertJob so the comparator-sorted map is rebuilt.
		jobsBySchedulingCommit = createJobsBySchedulingCommitMap();
		int queuedJobsCount = in.readInt();
		for (int i = 0; i < queuedJobsCount; i++) {
			insertJob((JobDescriptor) in.readObject());
		}

		queuedJobsCount = in.readInt();
		schedulingPreAnnouncements = new HashMap<>();
		for (int i = 0; i < queuedJobsCount; i++) {
			String branchName = in.readUTF();
			SortedSet<Long> set = new TreeSet<>();
			int elementsInSet = in.readInt();
			for (int j = 0; j < elementsInSet; j++) {
				set.add(in.readLong());
			}
			schedulingPreAnnouncements.put(branchName, set);
		}
	}

	/**
	 * Internal utility method for creating a new jobsBySchedulingCommit map such
	 * that the map is immediately sorted.
	 */
	private static SortedCommitToJobListMap createJobsBySchedulingCommitMap() {
		return new SortedCommitToJobListMap();
	}

	/** Simple sorted commit - job list map. */
	/* package */ static class SortedCommitToJobListMap
			extends ListMap<CommitDescriptor, JobDescriptor> {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		@Override
		protected Map<CommitDescriptor, List<JobDescriptor>> createUnderlyingMap() {
			// The TreeMap passes null keys to the comparator, which sorts them first. Commits that
			// compare equal share one job list.
			return new TreeMap<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		}
	}
}
