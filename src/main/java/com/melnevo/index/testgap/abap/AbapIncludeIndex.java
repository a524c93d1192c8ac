package com.melnevo.index.testgap.abap;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Index for tracking include relations between ABAP files. */
@AIndex(name = AbapIncludeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapIncludeIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** Name for index in schema. */
	public static final String INDEX_NAME = "abap-includes";

	/** Key prefix for the files that include a file. */
	public static final String DIRECTION_INBOUND = "i";

	/** Key prefix for the files included by a file. */
	public static final String DIRECTION_OUTBOUND = "o";

	/** Constructor. */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/** Removes all include relations of the given path. */
	public void removeIncludes(String sourceUniformPath) throws StorageException {

		// The index keeps both directions for every file, so the path must also be dropped from
		// the outbound set of each includer and the inbound set of each included file, or stale
		// back-references remain.
		for (String removed : getInbound(sourceUniformPath)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, removed), sourceUniformPath);
		}

		for (String removed : getOutbound(sourceUniformPath)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), sourceUniformPath);
		}

		// The own keys go last because both loops above read them first.
		removeValue(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, sourceUniformPath));
		removeValue(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, sourceUniformPath));
	}

	/**
	 * Stores the include relations for the given uniform path, replacing any
	 * pre-existing relations.
	 */
	public void storeIncludes(String source, Set<String> targets) throws StorageException {
		/*
		 * Replace old outbound data
		 */
		Set<String> oldTargets = replace(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, source), targets);

		/*
		 * Delete old inbound data
		 */
		for (String removed : CollectionUtils.differenceSet(oldTargets, targets)) {
			// Only targets that were dropped since the previous store lose the back-reference.
			// Example: old {A, B} and new {B, C} removes source from A's inbound set, adds it to
			// C's, and leaves B untouched.
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), source);
		}

		/*
		 * Add new inbound data
		 */
		for (String added : CollectionUtils.differenceSet(targets, oldTargets)) {
			addToValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, added), source);
		}
	}

	/**
	 * Returns all inbound includes (at any level) of the given path.
	 */
	public Set<String> getInboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, this::getInbound);
	}

	/**
	 * Returns all outbound includes (at any level) of the given path.
	 */
	public Set<String> getOutboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, this::getOutbound);
	}

	/**
	 * Depth-first walk along the relation given by the getter. The start path is in the result
	 * only if a cycle leads back to it.
	 */
	private static Set<String> getTransitive(String uniformPath,
			CollectionUtils.FunctionWithException<String, Set<String>, StorageException> getter) throws StorageException {
		Set<String> seen = new HashSet<>();
		Set<String> result = new HashSet<>();
		Stack<String> workList = new Stack<>();

		workList.push(uniformPath);

		while (!workList.isEmpty()) {
			String currentPath = workList.pop();
			seen.add(currentPath);

			Set<String> includers = getter.apply(currentPath);
			result.addAll(includers);

			// Only paths not popped yet are queued, so include cycles terminate.
			workList.addAll(CollectionUtils.differenceSet(includers, seen));
		}

		return result;
	}

	private Set<String> getOutbound(String file) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, file));
	}

	private Set<String> getInbound(String file) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, file));
	}

	/*
	 * Helpers to deal with nullness for us.
	 */

	private void addToValueSet(String key, String value) throws StorageException {
		HashSet<String> set = getNullSafe(key);
		set.add(value);
		setValue(key, set);
	}

	/**
	 * Absent key is a no-op; a set that becomes empty is deleted rather than stored.
	 */
	private void removeFromValueSet(String key, String value) throws StorageException {
		HashSet<String> values = getValue(key);

		if (values == null) {
			return;
		}

		values.remove(value);

		// Avoid storing empty sets in the index.
		if (values.isEmpty()) {
			removeValue(key);
		} else {
			setValue(key, values);
		}
	}

	/**
	 * Returns the previous set, empty if absent. An empty new set deletes the key, so no empty
	 * sets are stored, and the stored value is a copy of the argument.
	 */
	private Set<String> replace(String key, Set<String> values) throws StorageException {
		HashSet<String> oldValues = getNullSafe(key);

		if (values.isEmpty()) {
			removeValue(key);
		} else {
			setValue(key, new HashSet<>(values));
		}

		return oldValues;
	}

	/**
	 * An absent key yields a fresh empty set that callers may modify and store.
	 */
	private HashSet<String> getNullSafe(String key) throws StorageException {
		return Optional.ofNullable(getValue(key)).orElseGet(HashSet::new);
	}
}
