package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the order in which the job queue of a project hands out its jobs and
 * which jobs may run at the same time, depending on the concurrency of their
 * triggers.
 */
public class JobSchedulingTest {

	/** The triggers by name. */
	private final Map<String, ITrigger> triggers = new HashMap<>();

	/** The queue under test. */
	private final JobQueue queue = new JobQueue();

	/** The jobs currently running. */
	private final List<JobDescriptor> running = new ArrayList<>();

	/** Output-isolated jobs run in commit order, one at a time per trigger and per written store. */
	@Test
	public void testOutputIsolatedJobsKeepCommitOrder() throws Exception {
		addTrigger("parse", ETriggerConcurrency.OUTPUT_ISOLATED, "content");
		addTrigger("findings", ETriggerConcurrency.OUTPUT_ISOLATED, "content");
		addTrigger("metrics", ETriggerConcurrency.PARALLEL, "metrics");
		JobDescriptor later = queue("parse", 20);
		JobDescriptor earlier = queue("parse", 10);
		JobDescriptor sameStore = queue("findings", 15);
		JobDescriptor parallel = queue("metrics", 30);

		assertEquals(earlier, start());
		// the later parse job waits for its trigger, the findings job for the store "content"
		assertEquals(parallel, start());
		assertNull(start());
		finish(earlier);
		assertEquals(sameStore, start());
		finish(sameStore);
		assertEquals(later, start());
	}

	/** A priority job waits for the running jobs, then runs first and alone. */
	@Test
	public void testPriorityFullyIsolatedJob() throws Exception {
		addTrigger("metrics", ETriggerConcurrency.PARALLEL, "metrics");
		addTrigger("rollback", ETriggerConcurrency.PRIORITY_FULLY_ISOLATED, "content");
		JobDescriptor first = queue("metrics", 10);
		assertEquals(first, start());
		JobDescriptor other = queue("metrics", 20);
		JobDescriptor priority = queue("rollback", 30);

		assertNull(start());
		finish(first);
		assertEquals(priority, start());
		assertNull(start());
		finish(priority);
		assertEquals(other, start());
	}

	/** Jobs of a branch wait for an announced older commit of the branch; other branches go on. */
	@Test
	public void testPreAnnouncedCommitIsAwaited() throws Exception {
		addTrigger("parse", ETriggerConcurrency.PARALLEL, "content");
		JobDescriptor mainJob = queue("parse", 20);
		JobDescriptor otherBranchJob = queueOnBranch("parse", "feature", 25);
		queue.insertPreAnnouncements(Arrays.asList(new CommitDescriptor("main", 15)));

		assertEquals(otherBranchJob, start());
		assertNull(start());
		queue("parse", 15);
		start();
		assertEquals(mainJob, start());
	}

	/** A queued job of another branch at the same time is no job for the commit. */
	@Test
	public void testEqualTimestampsOnTwoBranches() {
		queueOnBranch("parse", "b2", 10);
		assertFalse(queue.existsJobForCommit("parse", new CommitDescriptor("b1", 10)));
	}

	/**
	 * The jobs of a commit run in data order: the trigger compiler orders the clone chunk inverter,
	 * which reads the chunk index by path, after the synchronizer writing it.
	 */
	@Test
	public void testJobsOfCommitRunInDataOrder() throws Exception {
		PairList<String, String> descriptions = new PairList<>();
		for (Class<?> block : Arrays.asList(CloneChunkIndexInverter.class, CloneChunkIndexSynchronizer.class)) {
			descriptions.add(block.getSimpleName(),
					new TriggerBuilder(block, ETriggerConcurrency.PARALLEL).toDescription());
		}
		for (BlockTrigger trigger : new TriggerCompiler(null, null, null).compile(descriptions)) {
			triggers.put(trigger.getName(), trigger);
		}
		JobDescriptor inverter = queue("CloneChunkIndexInverter", 10);
		JobDescriptor synchronizer = queue("CloneChunkIndexSynchronizer", 10);

		assertEquals(synchronizer, start());
		assertNull(start());
		finish(synchronizer);
		assertEquals(inverter, start());
	}

	/**
	 * While a project is deleted or reanalyzed, only its privileged jobs are looked at: after a
	 * restart the block triggers of such a project are not loaded.
	 */
	@Test
	public void testOnlyPrivilegedJobsRunWhileDeleting() throws Exception {
		addTrigger("reanalyze", ETriggerConcurrency.PRIORITY_FULLY_ISOLATED, "content");
		queue("not-loaded", 10);
		JobDescriptor reanalyze = new JobDescriptor("project", ETriggerType.PRIVILEGED, "reanalyze", null, true);
		queue.insertJob(reanalyze);

		assertEquals(reanalyze, queue.extractNextAssignableJob(running, null, true, this::resolve));
	}

	/** Adds a block trigger with the given concurrency writing the given store. */
	private void addTrigger(String name, ETriggerConcurrency concurrency, String writeStore) {
		triggers.put(name, new TestTrigger(name, concurrency, writeStore));
	}

	/** Queues a job of the trigger for the commit on branch "main". */
	private JobDescriptor queue(String trigger, long timestamp) {
		return queueOnBranch(trigger, "main", timestamp);
	}

	/** Queues a job of the trigger for the commit. */
	private JobDescriptor queueOnBranch(String trigger, String branch, long timestamp) {
		JobDescriptor job = new JobDescriptor("project", ETriggerType.BLOCK, trigger,
				new CommitDescriptor(branch, timestamp), true);
		queue.insertJob(job);
		return job;
	}

	/** Takes the next job that may start and marks it as running; returns null if none may. */
	private JobDescriptor start() throws StorageException, TriggerCompilationException {
		JobDescriptor job = queue.extractNextAssignableJob(running, null, false, this::resolve);
		if (job != null) {
			running.add(job);
		}
		return job;
	}

	/** Marks the job as finished. */
	private void finish(JobDescriptor job) {
		running.remove(job);
	}

	/** Resolves the trigger of a job. */
	private ITrigger resolve(JobDescriptor job) {
		return triggers.get(job.getTriggerName());
	}

	/** A block trigger of the test with a concurrency and one written store. */
	private static class TestTrigger implements ITrigger {

		/** The name. */
		private final String name;

		/** The concurrency. */
		private final ETriggerConcurrency concurrency;

		/** The written stores. */
		private final Set<String> writeStores;

		/** Constructor. */
		private TestTrigger(String name, ETriggerConcurrency concurrency, String writeStore) {
			this.name = name;
			this.concurrency = concurrency;
			this.writeStores = new HashSet<>(Collections.singleton(writeStore));
		}

		/** {@inheritDoc} */
		@Override
		public String getName() {
			return name;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isPeriodic() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isRunToExhaustion() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isExternalDataTrigger() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isMergeInputDeltas() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean preserveInCaseOfRollback() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isRescheduleOnError() {
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public ETriggerConcurrency getConcurrency() {
			return concurrency;
		}

		/** {@inheritDoc} */
		@Override
		public int getExecutionOrderIndex() {
			return 0;
		}

		/** {@inheritDoc} */
		@Override
		public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
			return EPostTriggerSchedulerAction.NONE;
		}

		/** {@inheritDoc} */
		@Override
		public ETriggerCost getExpectedCost() {
			return ETriggerCost.CHEAP;
		}

		/** {@inheritDoc} */
		@Override
		public int getExpectedOverallCost() {
			return 1;
		}

		/** {@inheritDoc} */
		@Override
		public Set<String> getWriteStores() {
			return writeStores;
		}

		/** {@inheritDoc} */
		@Override
		public Set<String> getTransitiveWriteStores() {
			return writeStores;
		}
	}
}
