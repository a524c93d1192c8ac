package org.solmerio.engine.index.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Responsible for resolving a commit descriptor to the latest commit on a store
 * that is equal or older than the descriptor.
 */
public class CommitResolver {

	/** Constructor. Use {@link #createInstance(String)} instead. */
	private CommitResolver() {
	}

	/**
	 * Set of all test projects, for which no access to the commit index is
	 * needed.
	 */
	private static Set<String> testProjectNames = new HashSet<>();

	/** Caches CommitDescriptor -> ParentedCommitDescriptor. */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> firstActualCommitCache = new HashMap<>();

	/**
	 * Cache for the parent-commits looked up during
	 * {@link #resolveCommit(CommitDescriptor, IStore, SchemaAwareStorageSystem)}.
	 * This cache stores the location of previous parent commits.
	 */
	private final ListMap<CommitDescriptor, CommitDescriptor> commitParentCache = new ListMap<>();

	/** Factory method. */
	public static CommitResolver createInstance(String projectName) {
		// Registration is only consulted here, so resolvers created before registerTestProject
		// keep using the index.
		if (testProjectNames.contains(projectName)) {
			return new NoOpParentedCommitResolver();
		}

		return new CommitResolver();
	}

	/**
	 * Get the commit from a given descriptor in parented-form. Starts by getting
	 * the first actual commit before the given descriptor, and then loads the
	 * parent information. If parent information has been accessed before, the
	 * parented commit is cached.
	 * 
	 * @param schemaAwareStorageSystem
	 *            the storageSystem to access the CommitDescriptorIndex on.
	 */
	public ParentedCommitDescriptor getParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		
		// Branches named with this prefix get a parentless descriptor without touching the index.
		if (commit.getBranchName().startsWith("-ignored-")) {
			return new ParentedCommitDescriptor(commit, Collections.emptyList());
		}

		Optional<ParentedCommitDescriptor> realCommitBeforeOrEqual = getMaybeCachedParentedCommit(commit,
				schemaAwareStorageSystem);

		// Fails when the index holds no commit at or before the given one on its branch.
		CCSMAssert.isPresent(realCommitBeforeOrEqual, "Could not load commit info for commit " + commit);
		return realCommitBeforeOrEqual.get();
	}

	/**
	 * Finds a commit that is equal or earlier to the given commit and exists on
	 * the given store. This process tries to obtain the commit from the parent
	 * information in the commit index (if that exists). An empty result indicates
	 * that no suitable commit could be found on the raw store.
	 * 
	 * @param rawStore
	 *            The raw store (before any schema transformations are applied).
	 * @param schemaAwareStorageSystem
	 *            Used to access the commit index.
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IStore rawStore,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {

		if (commit == null) {
			return Optional.empty();
		}
		
		// A commit present on the store resolves to itself, even if the commit index does not know
		// it.
		if (commitExistsOnStore(commit, rawStore)) {
			return Optional.of(commit);
		}

		List<byte[]> allHeadKeys = BranchedStoreUtils.getHeadKeys(rawStore);
		// A store without heads has no commits to resolve to.
		if (allHeadKeys.isEmpty()) {
			// empty store, not yet initialized
			return Optional.empty();
		}

		// TODO silence CommitDescriptorIndex sub calls
		CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		Optional<ParentedCommitDescriptor> commitDescriptor = getMaybeCachedParentedCommit(commit,
				schemaAwareStorageSystem);
		if (commitDescriptor.isPresent() && commitExistsOnStore(commitDescriptor.get(), rawStore)) {
			return Optional.of(commitDescriptor.get());
		}

		// With no indexed commit at or before the given one, there is no parent chain to follow.
		if (!commitDescriptor.isPresent()) {
			return Optional.empty();
		}

		// no commit exists on store, but we may have stored some parent commits
		// if a prior resolveCommit invocation has taken place.
		if (!commitParentCache.containsCollection(commit)) {
			return findParentCommitForStore(commitDescriptor.get(), commitDescriptor.get(), rawStore,
					commitDescriptorIndex);
		}

		List<CommitDescriptor> knownParents = commitParentCache.getCollection(commit);

		// Previously visited parents are checked first, as the store may have gained commits since
		// the last call.
		for (CommitDescriptor parent : knownParents) {
			if (commitExistsOnStore(parent, rawStore)) {
				return Optional.of(parent);
			}
		}

		// start the search with the parent with the earliest timestamp
		CommitDescriptor oldestParent = knownParents.stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
		return findParentCommitForStore(commit, oldestParent, rawStore, commitDescriptorIndex);
	}

	/** Find parent commit using the index. */
	private Optional<CommitDescriptor> findParentCommitForStore(CommitDescriptor originalCommit,
			CommitDescriptor lookupCommit, IStore rawStore, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// Follows first parents only, one index read per step.
		while (!commitExistsOnStore(lookupCommit, rawStore)) {
			List<CommitDescriptor> parents = commitDescriptorIndex.getCommit(lookupCommit).getParentCommits();
			if (parents.isEmpty()) {
				// not found
				return Optional.empty();
			}
			lookupCommit = parents.get(0);
			// Every visited parent is recorded under originalCommit, so a later call for that key
			// can resume from the oldest entry.
			commitParentCache.add(originalCommit, lookupCommit);
		}

		return Optional.of(lookupCommit);
	}

	/**
	 * Internal method for getting a nearest preceding known commit to the given
	 * descriptor from the CommitDescriptorIndex on the project. The result is
	 * cached.
	 */
	private Optional<ParentedCommitDescriptor> getMaybeCachedParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {

		if (!firstActualCommitCache.containsKey(commit)) {

			// determine parent information
			CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);
			// Lower boundary 0 means the whole branch history is searched.
			Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex.getFirstActualCommitBefore(commit, 0);

			// Misses are not cached, so an unknown commit reopens the index on every call.
			if (!commitDescriptor.isPresent()) {
				return Optional.empty();
			} else {
				// The cache key is the requested descriptor; the value is the nearest indexed
				// commit. Entries are never refreshed for the life of this resolver.
				firstActualCommitCache.put(commit, commitDescriptorIndex.getCommit(commitDescriptor.get()));
			}
		}

		return Optional.of(firstActualCommitCache.get(commit));
	}

	/** Returns true if the given commit exists on store. */
	private static boolean commitExistsOnStore(CommitDescriptor commit, IStore rawStore) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		return BranchedStoreUtils.commitExists(commitName, rawStore);
	}

	/**
	 * Reads the store identified by the given indexClass's annotation and tries to
	 * resolve the given commit to its latest available predecessor on that store.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// indexClass must carry @AIndex, whose name selects the store to read.
		return resolveCommit(commit, indexClass, indexClass.getAnnotation(AIndex.class).name(), projectStorageSystem);
	}

	/**
	 * Loads the raw store specified by the indexName and tries to resolve the given
	 * commit. If no predecessor can be found, the given commit is returned.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			String indexName, SchemaAwareStorageSystem storageSystem) throws StorageException {
		IStore rawStore = storageSystem.getSchema().applyStoreOptions(
				new SchemaEntry(indexClass, indexClass.getAnnotation(AIndex.class)), storageSystem.openStore(indexName),
				true, null);
		// When nothing is found the input commit is returned, so callers cannot tell a failed
		// resolution from an exact match.
		return resolveCommit(commit, rawStore, storageSystem).orElse(commit);
	}

	/**
	 * Same as {@link #resolveCommit(CommitDescriptor, Class, SchemaAwareStorageSystem)},
	 * but first converts the HistoryAccessOption to a CommitDescriptor.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem storageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, storageSystem);
	}
	
	/**
	 * Same as {@link #resolveCommit(CommitDescriptor, Class, String, SchemaAwareStorageSystem)},
	 * but first converts the HistoryAccessOption to a CommitDescriptor.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, String indexName, SchemaAwareStorageSystem storageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, indexName, storageSystem);
	}

	/** Converts a history access option to a commit descriptor. */
	private static CommitDescriptor convertToCommit(HistoryAccessOption historyAccessOption) {
		String branchName = historyAccessOption.getBranchName();
		if (historyAccessOption.isReadHead()) {
			// Reading head is expressed as the latest commit on the branch.
			return CommitDescriptor.latestOnBranch(branchName);
		} else {
			return new CommitDescriptor(branchName, historyAccessOption.getTimestamp());
		}
	}

	/**
	 * The given project name must not have an index available. Any methods using
	 * them should therefore be bypassed.
	 * 
	 * <b>Always ensure to set this if creating a project with a non-standard
	 * schema!</b>
	 */
	public static void registerTestProject(String projectName) {
		// Shared by all resolvers. It only takes effect for instances created afterwards by
		// createInstance.
		testProjectNames.add(projectName);
	}

	/** Removes all registered test projects. */
	public static void unregisterAllTestProjects() {
		testProjectNames.clear();
	}

	/** NoOp-resolver that bypasses the commit index. */
	private static class NoOpParentedCommitResolver extends CommitResolver {

		/** NoOp constructor. */
		private NoOpParentedCommitResolver() {
			super();
		}

		/**
		 * If the given commit is a {@link ParentedCommitDescriptor}, returns it as is.
		 * Otherwise relies on the super implementation to load the commit.
		 */
		@Override
		public ParentedCommitDescriptor getParentedCommit(CommitDescriptor commit,
				SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {

			if (commit instanceof ParentedCommitDescriptor) {
				return (ParentedCommitDescriptor) commit;
			}

			// Plain descriptors still go through the commit index unless their branch is ignored.
			return super.getParentedCommit(commit, schemaAwareStorageSystem);
		}

		/** No-op, returns the raw commit. */
		@Override
		public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> clazz,
				SchemaAwareStorageSystem projectStorageSystem) {
			// The overload taking an index name is not overridden. It still opens the store, then
			// reaches the raw-store override below, which returns the commit unchanged.
			return commit;
		}

		/** No-op, returns the raw commit. */
		@Override
		public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IStore rawStore,
				SchemaAwareStorageSystem schemaAwareStorageSystem) {
			return Optional.ofNullable(commit);
		}

	}

}
