package org.solmerio.engine.index.dependencies.iec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The writes of global (external) variables in StructuredText code: for each
 * variable, the names of the types (programs, function blocks) writing it.
 */
@AIndex(name = "structured-text-variable-writes", options = { EStorageOption.BRANCHED })
public class StructuredTextVariableWriteIndex extends SerializationBasedValueIndexBase<TreeSet<String>>
		implements IProjectIndex {

	/** Constructor. */
	public StructuredTextVariableWriteIndex(IStore store) {
		super(store);
	}

	/** Records that the given types write the variable. */
	public void addVariableWrites(String variable, Set<String> types) throws StorageException {
		TreeSet<String> writes = getValue(variable);
		if (writes == null) {
			writes = new TreeSet<>();
		}
		if (writes.addAll(types)) {
			setValue(variable, writes);
		}
	}

	/** Removes the writes of the given types from all variables. */
	public void removeVariableWritesForTypes(Collection<String> types) throws StorageException {
		PairList<String, TreeSet<String>> entries = getAllEntries();
		List<String> emptied = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			TreeSet<String> writes = entries.getSecond(i);
			if (writes.removeAll(types)) {
				if (writes.isEmpty()) {
					emptied.add(entries.getFirst(i));
				} else {
					setValue(entries.getFirst(i), writes);
				}
			}
		}
		removeValues(emptied);
	}
}
