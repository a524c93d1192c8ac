package org.solmerio.engine.index.dependencies;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * The methods each file defines for types (for languages such as Magik, where
 * methods are defined outside of their type): by uniform path, the method names
 * by type name.
 */
@AIndex(name = "method-to-type-map", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodToTypeMappingIndex extends SerializationBasedValueIndexBase<SetMap<String, String>>
		implements IProjectIndex {

	/** Constructor. */
	public MethodToTypeMappingIndex(IStore store) {
		super(store);
	}

	/** Returns, for each of the given files that defines methods, the method names by type. */
	public Map<String, SetMap<String, String>> getPathToTypeMethodMap(List<String> uniformPaths)
			throws StorageException {
		Map<String, SetMap<String, String>> result = new HashMap<>();
		List<SetMap<String, String>> values = getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (values.get(i) != null) {
				result.put(uniformPaths.get(i), values.get(i));
			}
		}
		return result;
	}

	/** Returns the types for which some file defines a method of the given name. */
	public Set<String> getTypesForMethod(String methodName) throws StorageException {
		Set<String> result = new HashSet<>();
		PairList<String, SetMap<String, String>> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			SetMap<String, String> typeToMethods = entries.getSecond(i);
			for (String type : typeToMethods.getKeys()) {
				if (typeToMethods.getCollection(type).contains(methodName)) {
					result.add(type);
				}
			}
		}
		return result;
	}
}
