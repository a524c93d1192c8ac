package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

import com.melnevo.service.AnalysedProjectRule;

/**
 * A scheduler started on the storage that an ended process left (as after a
 * restart) takes up the persisted state of the scheduling.
 */
public class SchedulerRestartTest {

	/** The server with the project "p". */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/**
	 * The job that a worker of the ended process ran is queued again once the
	 * triggers are loaded, and the status entries of the ended process's workers
	 * are removed, so that no job goes to them.
	 */
	@Test
	public void testStartAfterEndedProcess() throws Exception {
		IStorageSystemProvider storage = project.getServer().storage;
		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(storage, WorkerIndex.class);
		SchedulerState endedState = new SchedulerState();
		endedState.getOrCreateProjectState("p", storage).loadTriggers(
				new SchemaAwareStorageSystem(storage.openStorageSystem("p")), new SpecificationLoader(),
				IndexUtils.getGlobalPartition(storage));
		endedState.assignJobs(new ArrayList<>(List.of("ended-worker")), workerIndex, Set.of("p"), storage,
				new LocalMessageBroker());
		String orphanedTrigger = endedState.getAssignedJob("ended-worker").getTriggerName();
		workerIndex.getSchedulerInformationAccess().persistState(endedState, Collections.emptyList());
		workerIndex.getWorkerStatusAccess().publishStatus("ended-worker", new WorkerStatus("ended", "ended-worker"));

		Scheduler scheduler = new Scheduler();
		scheduler.setRootStorageSystem(storage);
		scheduler.specLoader = new SpecificationLoader();
		scheduler.initialize();
		scheduler.iterate();

		assertTrue(workerIndex.getWorkerStatusAccess().listWorkers().isEmpty());
		SchedulerState state = workerIndex.getSchedulerInformationAccess().retrieveState();
		assertTrue(state.getBusyWorkers().isEmpty());
		assertEquals(1, state.getJobQueue(Set.of("p")).stream().map(JobDescriptor::getTriggerName)
				.filter(orphanedTrigger::equals).count());
	}
}
