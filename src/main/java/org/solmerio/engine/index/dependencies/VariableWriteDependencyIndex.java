package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This index stores the set of type dependencies for every variable name that
 * was written with that name in the source text.
 * 
 * This allows estimating additional dependencies in case of dynamic code.
 */
@AIndex(name = VariableWriteDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class VariableWriteDependencyIndex extends SerializationBasedValueIndexBase<TreeSet<String>> implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "variable-write-dependencies";

	/** Ctor. */
	public VariableWriteDependencyIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given types to the dependencies for the variable with the given
	 * name.
	 */
	public void addVariableWrites(String variableName, Collection<String> typesToAdd) throws StorageException {
		// The value is read, extended and written back, and only setValue stores the change. The
		// TreeSet keeps type names unique and sorted.
		TreeSet<String> types = getValue(variableName);
		if (types == null) {
			types = new TreeSet<>();
		}
		types.addAll(typesToAdd);
		setValue(variableName, types);
	}

	/**
	 * Removes all writes that used one of the given types.
	 */
	public void removeVariableWritesForTypes(List<String> typesToRemove) throws StorageException {

		PairList<String, TreeSet<String>> toBeReset = new PairList<>();

		for (Pair<String, TreeSet<String>> entry : getAllEntries()) {
			// Entries that share no type with typesToRemove are left untouched and not rewritten.
			HashSet<String> toBeRemoved = CollectionUtils.intersectionSet(typesToRemove, entry.getSecond());
			if (toBeRemoved.isEmpty()) {
				continue;
			}
			// An entry can end up with an empty set; it is stored as empty, not deleted.
			entry.getSecond().removeAll(toBeRemoved);
			toBeReset.add(entry.getFirst(), entry.getSecond());
		}
		// All changed entries are written in one batch after iterating, so the store is not
		// modified while its entries are being read.
		setValues(toBeReset);
	}

}
