/*
 * Opens named indexes on a partitioned storage system, either in the shared global partition or in
 * a partition per project, by wrapping the partition in a SchemaAwareStorageSystem and asking it
 * for an index of a given class. The project and analysis-profile indexes go through
 * openGlobalIndex. The content and repository-log-file indexes need a storage system that
 * openProjectStorageSystem returned earlier. The class keeps no state.
 */
package org.solmerio.engine.index.util;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

public class IndexUtils {

	public static final String GLOBAL_PARTITION = "__global__";

	public static SchemaAwareStorageSystem getGlobalPartition(
			PartitionedStorageSystem storageSystem) throws StorageException {
		return new SchemaAwareStorageSystem(
				storageSystem.getPartition(GLOBAL_PARTITION));
	}

	public static ServerOptionIndex openServerOptionIndex(
			SchemaAwareStorageSystem storageSystem) throws StorageException {
		// Passes null for the history access option, whereas openTokenElementIndex forwards the
		// caller's option.
		return storageSystem.openIndex("server-options",
				ServerOptionIndex.class, null);
	}

	public static TokenElementIndex openTokenElementIndex(
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openIndex("content",
				TokenElementIndex.class, historyAccessOption);
	}

	public static RepositoryLogFileIndex openRepositoryLogFileIndex(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openIndex("repository-log-file",
				RepositoryLogFileIndex.class, null);
	}

	/**
	 * Builds a new wrapper around the global partition on every call, so each opened index comes
	 * from its own SchemaAwareStorageSystem.
	 */
	public static <T extends IndexBase> T openGlobalIndex(
			PartitionedStorageSystem rootStorageSystem, String indexName,
			Class<T> indexClass) throws StorageException {
		return getGlobalPartition(rootStorageSystem).openIndex(indexName,
				indexClass, null);
	}

	public static ProjectIndex openProjectIndex(
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		return openGlobalIndex(rootStorageSystem, "projects",
				ProjectIndex.class);
	}

	public static AnalysisProfileIndex openAnalysisProfileIndex(
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		return openGlobalIndex(rootStorageSystem, "analysis-profiles",
				AnalysisProfileIndex.class);
	}

	public static SchemaAwareStorageSystem openProjectStorageSystem(
			PartitionedStorageSystem rootStorageSystem, String projectName)
			throws StorageException {

		// The partition is fetched outside the try block, so a StorageException from getPartition
		// reaches the caller without the project name attached.
		IStorageSystem projectPartition = rootStorageSystem
				.getPartition(projectName);

		try {
			return new SchemaAwareStorageSystem(projectPartition);
		} catch (SchemaNotFoundException e) {
			// Rethrown as the same exception type, so callers that catch SchemaNotFoundException
			// still see it, now with the project name and the original as its cause.
			throw new SchemaNotFoundException("Storage schema not found for"
					+ " project '" + projectName
					+ "'.Probably, the name of the project was misspelled"
					+ " or the project does not exist.", e);
		} catch (StorageException e) {
			// Any other storage failure from building the wrapper is rethrown as a plain
			// StorageException that names the project.
			throw new StorageException("Error creating storage sytem for"
					+ " project '" + projectName + "'", e);
		}
	}

}
