package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.OptionalInt;

import org.junit.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the {@link Worker}'s loop over the jobs the scheduler assigns to it. */
public class WorkerTest {

	/**
	 * A storage error while the finished job is returned does not lose the job: the worker takes it up again and
	 * returns it, so the scheduler sees it complete.
	 */
	@Test(timeout = 30_000)
	public void testJobIsReturnedAfterStorageErrorOnReturn() throws Exception {
		InMemoryStore store = new InMemoryStore() {

			/** Whether the first return of a job failed already. */
			private boolean failed = false;

			/** {@inheritDoc} */
			@Override
			public void put(byte[] key, byte[] value) throws StorageException {
				if (!failed && StringUtils.bytesToString(key).startsWith("returned-job:")) {
					failed = true;
					throw new StorageException("Store not reachable");
				}
				super.put(key, value);
			}
		};
		Worker worker = new Worker(new InstanceConfiguration(OptionalInt.empty(), OptionalInt.empty(), "test", ""));
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		worker.setRootStorageSystem(storage);
		worker.messageBroker = new LocalMessageBroker();
		worker.workerIndex = new WorkerIndex(store);
		worker.startDemons();
		while (worker.workerIndex.getWorkerStatusAccess().listWorkers().isEmpty()) {
			Thread.sleep(10);
		}
		String workerId = worker.workerIndex.getWorkerStatusAccess().listWorkers().getFirst(0);
		JobDescriptor job = new JobDescriptor("p", ETriggerType.BLOCK, "missing-trigger", null, true);
		job.setSequenceNumber(7);
		worker.workerIndex.getJobAssignmentAccess().assignJob(workerId, job);
		worker.messageBroker.sendMessage("waiting-worker-wakeup", workerId);

		JobDescriptor returnedJob = null;
		while (returnedJob == null) {
			Thread.sleep(100);
			returnedJob = worker.workerIndex.getJobAssignmentAccess()
					.removeCompletedJobs(Collections.singletonList(workerId)).get(0);
		}
		assertEquals(JobDescriptor.EJobState.COMPLETED_WITH_ERROR, returnedJob.getState());
	}
}
