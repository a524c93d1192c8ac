package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Finds the job of a project's queue that may be assigned to a free worker next,
 * given the jobs of the project that are running. Jobs are considered in queue
 * order (by scheduling commit, jobs without commit first; the jobs of a commit by
 * the execution order index of their triggers). The concurrency of a
 * job's trigger decides whether it may start:
 * <ul>
 * <li>A running {@link ETriggerConcurrency#ROLLBACK_ISOLATED} or
 * {@link ETriggerConcurrency#PRIORITY_FULLY_ISOLATED} job blocks the project.</li>
 * <li>A queued {@link ETriggerConcurrency#PRIORITY_FULLY_ISOLATED} or
 * {@link ETriggerConcurrency#ROLLBACK_ISOLATED} job goes before all others, once
 * no job of the project runs, so that no job works on data that it rolls back.</li>
 * <li>An {@link ETriggerConcurrency#OUTPUT_ISOLATED} job does not start while a
 * job of the same trigger runs, or while a running or earlier queued job writes
 * one of its stores.</li>
 * <li>A {@link ETriggerConcurrency#PARALLEL} job starts at once.</li>
 * </ul>
 * Jobs of a branch with a pre-announced commit that is older than the job's
 * commit wait for the announced commit, and jobs of a commit wait for the jobs of
 * the same commit whose triggers have a lower execution order index. While a project is being deleted, only
 * privileged jobs run.
 */
/* package */ class BestAssignableJobFinder {

	/** The running jobs of the project. */
	private final List<JobDescriptor> assignedJobs;

	/** The queued jobs by scheduling commit. */
	private final JobQueue.SortedCommitToJobListMap jobsBySchedulingCommit;

	/** The timestamps of announced commits per branch. */
	private final Map<String, SortedSet<Long>> schedulingPreAnnouncements;

	/** Resolves the trigger of a job. */
	private final CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver;

	/** Whether the project is being deleted. */
	private final boolean isDeleting;

	/** Constructor. The commit descriptor index is not needed, as queue order follows commit time. */
	public BestAssignableJobFinder(List<JobDescriptor> assignedJobs,
			JobQueue.SortedCommitToJobListMap jobsBySchedulingCommit,
			Map<String, SortedSet<Long>> schedulingPreAnnouncements,
			CollectionUtils.FunctionWithException<JobDescriptor, ITrigger, TriggerCompilationException> triggerResolver,
			CommitDescriptorIndex commitDescriptorIndex, boolean isDeleting) {
		this.assignedJobs = assignedJobs;
		this.jobsBySchedulingCommit = jobsBySchedulingCommit;
		this.schedulingPreAnnouncements = schedulingPreAnnouncements;
		this.triggerResolver = triggerResolver;
		this.isDeleting = isDeleting;
	}

	/** Returns the job to assign next, or null if no queued job may start now. */
	public JobDescriptor findBestAssignableJob() throws TriggerCompilationException {
		Set<String> blockedStores = new HashSet<>();
		Set<String> runningTriggers = new HashSet<>();
		for (JobDescriptor assigned : assignedJobs) {
			ITrigger trigger = triggerResolver.apply(assigned);
			if (isFullyIsolated(trigger.getConcurrency())) {
				return null;
			}
			runningTriggers.add(assigned.getTriggerName());
			blockedStores.addAll(trigger.getWriteStores());
		}

		List<JobDescriptor> queue = new ArrayList<>(jobsBySchedulingCommit.getValues());
		// the triggers of a project that is deleted or reanalyzed are not loaded after a restart
		queue.removeIf(job -> !isRunnable(job));
		Map<JobDescriptor, Integer> executionOrderIndexes = new IdentityHashMap<>();
		for (JobDescriptor job : queue) {
			executionOrderIndexes.put(job, triggerResolver.apply(job).getExecutionOrderIndex());
		}
		// the jobs of a commit in the order of their triggers' execution order indexes
		queue.sort(Comparator.comparing(JobDescriptor::getSchedulingCommit, CommitDescriptor.BY_TIMESTAMP_COMPARATOR)
				.thenComparing(executionOrderIndexes::get));
		for (JobDescriptor job : queue) {
			if (isFullyIsolated(triggerResolver.apply(job).getConcurrency())) {
				if (assignedJobs.isEmpty()) {
					return job;
				}
				return null;
			}
		}

		for (JobDescriptor job : queue) {
			ITrigger trigger = triggerResolver.apply(job);
			Set<String> writeStores = trigger.getWriteStores();
			ETriggerConcurrency concurrency = trigger.getConcurrency();
			if (waitsForAnnouncedCommit(job.getSchedulingCommit()) || waitsForEarlierJobOfCommit(job, trigger, queue)) {
				blockedStores.addAll(writeStores);
				continue;
			}
			if (concurrency == ETriggerConcurrency.OUTPUT_ISOLATED
					&& (runningTriggers.contains(job.getTriggerName())
							|| !Collections.disjoint(writeStores, blockedStores))) {
				blockedStores.addAll(writeStores);
				continue;
			}
			return job;
		}
		return null;
	}

	/**
	 * Returns whether a running or queued job of the same commit has a trigger with a lower
	 * execution order index, which runs first.
	 */
	private boolean waitsForEarlierJobOfCommit(JobDescriptor job, ITrigger trigger, List<JobDescriptor> queue)
			throws TriggerCompilationException {
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			return false;
		}
		for (List<JobDescriptor> jobs : Arrays.asList(assignedJobs, queue)) {
			for (JobDescriptor other : jobs) {
				if (other != job && commit.equals(other.getSchedulingCommit())
						&& triggerResolver.apply(other).getExecutionOrderIndex() < trigger.getExecutionOrderIndex()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns whether the job may run at all in the current state of the project. */
	private boolean isRunnable(JobDescriptor job) {
		return !isDeleting || job.getTriggerType() == ETriggerType.PRIVILEGED;
	}

	/** Returns whether the concurrency blocks all other jobs of the project. */
	private static boolean isFullyIsolated(ETriggerConcurrency concurrency) {
		return concurrency == ETriggerConcurrency.ROLLBACK_ISOLATED
				|| concurrency == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/**
	 * Returns whether an older commit of the branch of the given commit is announced
	 * but not yet scheduled.
	 */
	private boolean waitsForAnnouncedCommit(CommitDescriptor schedulingCommit) {
		if (schedulingCommit == null) {
			return false;
		}
		SortedSet<Long> announced = schedulingPreAnnouncements.get(schedulingCommit.getBranchName());
		return announced != null && !announced.isEmpty()
				&& announced.first() < schedulingCommit.getTimestamp();
	}
}
