package org.solmerio.engine.index.core.trigger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.resource.base.FileToDiskWriter;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** Runs blocks through their trigger as a worker does. */
public class BlockTriggerTest {

	/**
	 * A periodic block that writes files for an external tool below a temporary
	 * directory and returns a number, not a commit: its job ends with no output
	 * commit, and the directory is gone after the run.
	 */
	@Test
	public void testPeriodicBlockWithTemporaryDirectory() throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(new LocalLockProvider()));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		new IndexSchema().save(storage.openStorageSystem("p"));
		BlockTrigger trigger = new BlockTrigger("synchronizer", TemporaryFilesBlock.class, ETriggerConcurrency.PARALLEL,
				ETriggerCost.CHEAP, Map.of(ESchedulingParameter.PERIOD_SECONDS, "60"), Collections.emptyList(),
				Collections.emptyMap());
		JobDescriptor job = new JobDescriptor("p", ETriggerType.BLOCK, "synchronizer", null, true);
		trigger.init(job, storage, new SimpleLogger(), null, null, null, null, null);
		trigger.execute();

		assertNull(job.getOutputCommit());
		assertTrue(TemporaryFilesBlock.directoryWasCreated);
		assertFalse(TemporaryFilesBlock.directory.exists());
	}

	/** A block writing to the temporary directory of a {@link FileToDiskWriter} and returning a timestamp. */
	public static class TemporaryFilesBlock extends SolmeRioProcessorBase {

		/** The temporary directory of the last run. */
		private static File directory;

		/** Whether the directory was created in the last run. */
		private static boolean directoryWasCreated;

		/** {@inheritDoc} */
		@Override
		public Object process() throws SolmeRioException {
			FileToDiskWriter writer = new FileToDiskWriter();
			writer.init(getProcessorInfo());
			directory = writer.getTempDirectory();
			directoryWasCreated = directory.isDirectory();
			return System.currentTimeMillis();
		}
	}
}
