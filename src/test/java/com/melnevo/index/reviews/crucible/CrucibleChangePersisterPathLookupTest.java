package com.melnevo.index.reviews.crucible;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The Crucible change persister maps the paths of reviews to the project's paths through the path lookup index of
 * an analysed project, which it reads from the raw store at a commit.
 */
public class CrucibleChangePersisterPathLookupTest {

	/** The server and its analysed project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** A review's path is found at the head of the project's branch, read as the persister reads it. */
	@Test
	public void testReviewPathIsFound() throws Exception {
		SchemaAwareStorageSystem projectStorage = new SchemaAwareStorageSystem(
				project.getServer().storage.openStorageSystem("p"));
		IndexSchema schema = projectStorage.getSchema();
		// the raw store as the block trigger hands it to the persister's "raw-store" parameter
		IStore rawStore = schema.applyStoreOptions(schema.getEntry(PathLookupIndex.INDEX_NAME),
				projectStorage.openStore(PathLookupIndex.INDEX_NAME), true, null);
		PathLookupIndex index = new PathLookupIndex(
				HistoryAccessOption.readHead(FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME)
						.createStore(rawStore, new SchemaEntry(PathLookupIndex.class)));
		assertEquals(List.of("src/A.java"), index.lookupPath("project/src/A.java").get().getSecond());
	}
}
