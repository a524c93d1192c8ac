package org.solmerio.engine.index.run;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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

/**
 * Queue of jobs, grouped and sorted by the timestamp of their scheduling commit.
 */
public class JobQueue implements Serializable {

    /** Version used for serialization. */
    private static final long serialVersionUID = 1;

    /** {@link Logger}. */
    private static final Logger LOGGER = Logger.getLogger(JobQueue.class);

    /** The queued jobs */
    private SortedCommitToJobListMap jobsBySchedulingCommit = createJobsBySchedulingCommitMap();

    /** Insert a new job into the queue */
    public void insertJob(JobDescriptor job) {
        // Jobs are keyed by their scheduling commit. A job without one (a branch or global trigger
        // job) is stored under the null key.
        jobsBySchedulingCommit.add(job.getSchedulingCommit(), job);
    }

    /** Returns whether this queue is empty. */
    public boolean isEmpty() {
        return size() == 0;
    }

    /** Checks whether a given delta is used by a job in this queue. */
    public boolean isUnusedDelta(String deltaName) {
        // Linear scan over every queued job; any single job using the delta is enough to count it
        // as used.
        for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
            if (job.hasInputDeltaName(deltaName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the first assignable job from the queue.
     *
     * @return The first assignable job or null if no assignable job could be found.
     */
    public JobDescriptor extractNextAssignableJob(List<JobDescriptor> runningJobs,
                                                  CommitDescriptorIndex commitDescriptorIndex, boolean isRollbackTriggered,
                                                  CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerLookup)
            throws StorageException, TriggerCompilationException {
        // The finder alone decides which job is picked; this method only removes that job from the
        // queue.
        BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(runningJobs, jobsBySchedulingCommit,
                triggerLookup, commitDescriptorIndex, isRollbackTriggered);

        JobDescriptor job = jobFinder.findBestAssignableJob();

        if (job != null) {
            CommitDescriptor schedulingCommit = job.getSchedulingCommit();
            // The removal is the argument of the assertion, so it always runs; the check only
            // fails if the finder returned a job that is not queued.
            CCSMAssert.isTrue(jobsBySchedulingCommit.remove(schedulingCommit, job), "Did not find job in job queue!");

            // Remove keys with no entries
            if (jobsBySchedulingCommit.getCollection(schedulingCommit).isEmpty()) {
                // Empty lists are dropped so that getKeys, and with it areJobsLeftForBranch and
                // getAllNonNullSchedulingCommits, only reports commits that still have jobs.
                jobsBySchedulingCommit.removeCollection(schedulingCommit);
            }
        }
        return job;
    }

    /**
     * Assigns the newly available delta to an existing job in the queue.
     * This is possible if the queued job with the same trigger is not started yet.
     * Returns true if the delta could be assigned to an existing job.
     */
    public boolean assignDeltaToExistingJob(JobDescriptor job, BlockTrigger trigger, String storeId, String deltaName) {
        CommitDescriptor outputCommit = job.getOutputCommit();
        CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");
        // The executed job's output commit is looked up as the scheduling commit of queued jobs,
        // so only jobs scheduled on exactly that commit can receive the delta.
        List<JobDescriptor> jobs = jobsBySchedulingCommit.getCollectionOrEmpty(outputCommit);
        for (JobDescriptor existingJob : jobs) {
            boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
            // Without delta merging, a delta is only attached to a job that has no delta for this
            // store yet, which keeps it to at most one delta per store. The first matching job
            // wins.
            boolean deltaCanBeMerged = trigger.isMergeInputDeltas() || existingJob.getInputDeltaNamesForStore(storeId).isEmpty();
            if (triggerMatches && deltaCanBeMerged) {
                existingJob.addInputDeltaName(storeId, deltaName);
                return true;
            }
        }
        return false;
    }

    /**
     * Discard all outdated jobs.
     * This essentially removes all jobs from the queue except ones whose scheduling commit is not after the
     * cut-off timestamp of its branch or those for which they should not be removed for another reason (e.g. the
     * corresponding trigger should be preserved in case of rollback).
     * <br>
     * Returns the {@link JobDescriptor#getInputDeltaNames() delta names} of deleted jobs that are no
     * longer used by any other remaining job.
     *
     * @param preserveCommit          the {@link CommitDescriptor} according to which rollback is performed. If <code>null</code>, all jobs are deleted
     * @param timestampForBranch      the cut-off timestamp for each branch. A job's commit happened before the cut-off iff
     *                                <code>job.getSchedulingCommit().getTimestamp() <= timestampForBranch.get(job.getSchedulingCommit().getBranchName())</code>
     * @param triggerResolver a function mapping jobs to the corresponding {@link ITrigger} instance
     */
    public Set<String> discardScheduledJobs(CommitDescriptor preserveCommit, Map<String, Long> timestampForBranch,
                                            CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver) {
        List<JobDescriptor> jobsToPreserve = new ArrayList<>();
        Set<String> discardDeltaNames = new HashSet<>();
        Set<String> preserveDeltaNames = new HashSet<>();

        for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
            boolean preserveJob = false;
            // With a null preserveCommit, preserveJob stays false and every job is discarded.
            if (preserveCommit != null) {
                try {
                    ITrigger trigger = triggerResolver.apply(job);
                    // A branch missing from the map defaults to Long.MAX_VALUE, so its jobs are
                    // kept, and so are jobs without a scheduling commit. Example: with a cut-off
                    // of 100, a job at 100 is kept and a job at 101 is discarded.
                    preserveJob = trigger.preserveInCaseOfRollback()
                            || job.getSchedulingCommit() == null
                            || job.getSchedulingCommit().getTimestamp() <= timestampForBranch.getOrDefault(job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
                } catch (TriggerCompilationException e) {
                    // A trigger that cannot be resolved does not stop the discard; the job is
                    // discarded and the error is only logged.
                    LOGGER.error("Failed to obtain trigger " + job.getTriggerName() + " for job " + job
                            + " during discarding of jobs. Discarding corresponding job.", e);
                }
            }

            if (preserveJob) {
                jobsToPreserve.add(job);
                preserveDeltaNames.addAll(job.getInputDeltaNames());
            } else {
                discardDeltaNames.addAll(job.getInputDeltaNames());
            }
        }

        // The queue is rebuilt from the preserved jobs instead of removing entries while iterating
        // over getValues.
        jobsBySchedulingCommit.clear();
        jobsToPreserve.forEach(this::insertJob);

        // A delta still used by a preserved job is not returned. Example: discarded {d1, d2} and
        // preserved {d2} yield {d1}.
        discardDeltaNames.removeAll(preserveDeltaNames);

        return discardDeltaNames;
    }

    /**
     * Checks whether a job for the provided trigger and input commit is already scheduled.
     *
     * @param triggerName the name of the trigger for which the job should execute
     * @param input       the input commit for which the job should execute
     * @return true if a matching job exists, false otherwise
     */
    public boolean existsJobForCommit(String triggerName, CommitDescriptor input) {
        List<JobDescriptor> jobs = jobsBySchedulingCommit.getCollectionOrEmpty(input);
        // Only jobs under the key that equals the input under the timestamp comparator are
        // checked, not the whole queue.
        return jobs.stream().filter(job -> job.getTriggerName().equals(triggerName)).findAny().isPresent();
    }

    /** Checks whether a job for the provided trigger exists. */
    public boolean existsJob(String triggerName) {
        return jobsBySchedulingCommit.getValues().stream().filter(job -> job.getTriggerName().equals(triggerName))
                .findAny().isPresent();
    }

    /** Checks if any jobs present in the queue are scheduled to work on a commit in the given branch. */
    public boolean areJobsLeftForBranch(String committedBranch) {
        for (CommitDescriptor schedulingCommit : jobsBySchedulingCommit.getKeys()) {
            // The null key holds jobs without a scheduling commit and has no branch, so it is
            // skipped.
            if (schedulingCommit != null && schedulingCommit.getBranchName().equals(committedBranch)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the jobs in the queue. */
    public UnmodifiableList<JobDescriptor> getAllJobs() {
        return CollectionUtils.asUnmodifiable(jobsBySchedulingCommit.getValues());
    }

    /**
     * Returns a set containing all scheduling {@link CommitDescriptor}s, excluding <code>null</code> (for
     * branch/global trigger jobs without a scheduling commit).
     */
    public Set<CommitDescriptor> getAllNonNullSchedulingCommits() {
        // Works on a copy, so removing null does not change the queue's keys.
        Set<CommitDescriptor> result = new HashSet<>(jobsBySchedulingCommit.getKeys());
        result.remove(null);
        return result;
    }

    /** Returns the number of queued jobs. */
    public int size() {
        return jobsBySchedulingCommit.getValueCount();
    }

    /** Write object to stream. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the job count followed by the jobs. readObject must read them back in exactly
        // this order.
        out.writeInt(size());
        for (JobDescriptor job : jobsBySchedulingCommit.getValues()) {
            out.writeObject(job);
        }
    }

    /** Read object from stream. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The field initializer does not run during deserialization, so the map has to be created
        // here before any jobs are reinserted.
        jobsBySchedulingCommit = createJobsBySchedulingCommitMap();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            insertJob((JobDescriptor) in.readObject());
        }
    }

    /** Creates the {@link #jobsBySchedulingCommit} map. */
    private static SortedCommitToJobListMap createJobsBySchedulingCommitMap() {
        return new SortedCommitToJobListMap();
    }

    /**
     * A map from (possibly null, outer level) {@link CommitDescriptor} to list of (inner level) job. Allows <code>null</code> keys and
     * sorts jobs by timestamp.
     */
    static class SortedCommitToJobListMap extends ListMap<CommitDescriptor, JobDescriptor> {

        /** Version used for serialization. */
        private static final long serialVersionUID = 1;

        /** {@inheritDoc} */
        @Override
        protected Map<CommitDescriptor, List<JobDescriptor>> createUnderlyingMap() {
            // Keys are ordered by commit timestamp, and keys the comparator treats as equal share
            // one job list. A null key only works if the comparator accepts it.
            return new TreeMap<>(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
        }
    }
}
