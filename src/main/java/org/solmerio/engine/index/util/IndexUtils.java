package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Index and storage system utilities. */
public class IndexUtils {

	/** Name of the global partition */
	public static final String GLOBAL_PARTITION = "__global__";

	/** Returns a schema-aware store system for the global partition. */
	public static SchemaAwareStorageSystem getGlobalPartition(
			IStorageSystemProvider storageSystemProvider) throws StorageException {

		// Wraps the raw global partition without writing a schema, so it relies on a schema
		// already stored there; getGlobalStorageSystemFromProvider writes one first.
		return new SchemaAwareStorageSystem(storageSystemProvider
				.openStorageSystem(GLOBAL_PARTITION));
	}

	/**
	 * Opens the global server option index
	 * 
	 * @param storageSystem
	 *            the global stoarge system
	 */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem storageSystem) throws StorageException {
		return storageSystem.openGlobalIndex(ServerOptionIndex.class,
				null);
	}

	/**
	 * Opens the global external credentials index
	 * 
	 * @param storageSystem
	 *            the global stoarge system
	 */
	public static ExternalCredentialsIndex openExternalCredentialsIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {

		return storageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
	}

	/** Returns the element index from the given storage system */
	public static TokenElementIndex openTokenElementIndex(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The token element index is always opened under the fixed name "content"; only the
		// history option varies per call.
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyAccessOption);

	}

	/** Returns the repository log file index from the given storage system */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);

	}

	/** Opens the requested global index. */
	public static <T extends IGlobalIndex> T openGlobalIndex(IStorageSystemProvider storageSystemProvider,
			Class<T> indexClass) throws StorageException {
		// Opens and wraps the global partition again on every call; nothing is cached here.
		return getGlobalPartition(storageSystemProvider).openGlobalIndex(indexClass, null);
	}

	/** Returns the project index from the given storage system */
	public static ProjectIndex openProjectIndex(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return openGlobalIndex(storageSystemProvider, ProjectIndex.class);
	}

	/** Returns the {@link AnalysisProfileIndex} from the given storage system */
	public static AnalysisProfileIndex openAnalysisProfileIndex(IStorageSystemProvider storageSystemProvider)
			throws StorageException {

		return openGlobalIndex(storageSystemProvider, AnalysisProfileIndex.class);
	}

	/** Opens a storage system for the given project. */
	public static SchemaAwareStorageSystem openProjectStorageSystem(IStorageSystemProvider storageSystemProvider,
			String projectName) throws StorageException {
		// The SchemaNotFoundException catch must stay before the StorageException catch, so that a
		// missing schema keeps its own type and the hint about a misspelled project.
		try {
			return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(projectName));
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectName
					+ "'.Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage sytem for project '" + projectName + "'", e);
		}
	}

	/**
	 * Opens a storage system for the given project. Additionally, this method
	 * registers a commit resolver facade in the storage system to provide
	 * access to commit information
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(IStorageSystemProvider storageSystemProvider,
			String projectName, CommitResolver commitResolver) throws StorageException {
		// Opening the partition happens outside the try, so failures there propagate without the
		// project name added; only building the commit-resolving wrapper is rewrapped.
		IStorageSystem projectPartition = storageSystemProvider.openStorageSystem(projectName);
		try {
			return new CommitResolvingStorageSystem(
					projectPartition, commitResolver);
		} catch (SchemaNotFoundException e) {
			// Same catch order as in the two-argument overload: the schema case comes first so it
			// is not swallowed by the generic handler.
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectName
					+ "'.Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage sytem for project '" + projectName + "'", e);
		}
	}

	/**
	 * Returns a handle to opened performance index. This will be a global index
	 * for maintenance run, as they are not associated with a particular project,
	 * or the project specific index for all other runs.
	 */
	public static PerformanceIndexBase openPerformanceIndex(String project,
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// A maintenance run is recognised only by the literal project name "##maintenance##". It
		// uses the global performance index, while every other name opens that project's
		// partition.
		if ("##maintenance##".equals(project)) {
			return openGlobalIndex(storageSystemProvider, GlobalPerformanceIndex.class);
		}
		return openProjectStorageSystem(storageSystemProvider, project).openProjectIndex(ProjectPerformanceIndex.class, null);
	}

	/** Prefixes all elements in the list. */
	public static List<String> prefixAll(Collection<String> keys, String prefix) {
		// Keeps the iteration order of keys, and an empty collection gives an empty list. Example:
		// keys [a, b] with prefix "x." give [x.a, x.b]. A null prefix becomes the text "null"
		// through string concatenation.
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			result.add(prefix + key);
		}
		return result;
	}

	/**
	 * Returns a storage system for the global schema with the given
	 * {@link IStorageSystemProvider}.
	 */
	public static SchemaAwareStorageSystem getGlobalStorageSystemFromProvider(
			IStorageSystemProvider provider) throws StorageException {
		IndexSchema schema = GlobalSchemaRegistry.getInstance().getSchema();
		IStorageSystem storageSystem = provider
				.openStorageSystem(IndexUtils.GLOBAL_PARTITION);
		// Stores the registry's current global schema into the partition before wrapping it, so
		// the wrapper finds a schema even on a freshly opened partition.
		schema.save(storageSystem);
		return new SchemaAwareStorageSystem(storageSystem);
	}

	/** Maps a given {@link CommitDescriptor} to a historical read option */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		// A head commit reads the latest state of the branch. Any other commit reads the branch as
		// of the commit's timestamp.
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
}
