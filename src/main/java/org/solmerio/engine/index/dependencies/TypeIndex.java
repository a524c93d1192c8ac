package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The types declared in each file, by uniform path. Entries under
 * {@link #LIBRARY_INFO_PREFIX} hold the types of external libraries (uploaded
 * library information) instead of a file's types.
 */
@AIndex(name = "types", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TypeIndex extends SerializationBasedValueIndexBase<TypeInfo> implements IProjectIndex {

	/** Prefix of the paths of library information. */
	public static final String LIBRARY_INFO_PREFIX = "-libraries-/";

	/** Constructor. */
	public TypeIndex(IStore store) {
		super(store);
	}

	/** Returns whether the path holds library information. */
	public static boolean isLibraryInfoPath(String uniformPath) {
		return uniformPath.startsWith(LIBRARY_INFO_PREFIX);
	}

	/** Returns whether the delta changes library information. */
	public static boolean isExternalLibraryDelta(KeyDelta delta) {
		for (String key : delta.getAllKeysAsStrings()) {
			if (isLibraryInfoPath(key)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the uniform paths of files among the keys of a delta (library information left out). */
	public static List<String> getUniformPathsFromDelta(List<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (!isLibraryInfoPath(key)) {
				result.add(key);
			}
		}
		return result;
	}

	/** Removes the entries of the given paths. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the paths of all files with types (library information left out). */
	public List<String> getAllFiles() throws StorageException {
		return getUniformPathsFromDelta(getAllKeys());
	}

	/** Returns the type information of the given files (null for unknown files). */
	public List<TypeInfo> getTypesForFiles(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** Returns the names of the types declared in each of the given files. */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (TypeInfo typeInfo : getTypesForFiles(uniformPaths)) {
			if (typeInfo == null) {
				result.add(new ArrayList<>());
			} else {
				result.add(new ArrayList<>(typeInfo.getTypeNames()));
			}
		}
		return result;
	}

	/** Returns the files declaring each type (a type name to the list of its files). */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> result = new ListMap<>();
		PairList<String, TypeInfo> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (isLibraryInfoPath(entries.getFirst(i)) || entries.getSecond(i) == null) {
				continue;
			}
			for (String typeName : entries.getSecond(i).getTypeNames()) {
				result.add(typeName, entries.getFirst(i));
			}
		}
		return result;
	}

	/** Returns the files declaring each of the given types, in the order of the types. */
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException {
		ListMap<String, String> lookup = getTypeFileLookupMap();
		List<List<String>> result = new ArrayList<>();
		for (String typeName : typeNames) {
			result.add(new ArrayList<>(lookup.getCollectionOrEmpty(typeName)));
		}
		return result;
	}

	/** Returns the type information of all files (library information left out). */
	public List<TypeInfo> getAllTypes() throws StorageException {
		List<TypeInfo> result = new ArrayList<>();
		for (TypeInfo typeInfo : getTypesForFiles(getAllFiles())) {
			if (typeInfo != null) {
				result.add(typeInfo);
			}
		}
		return result;
	}

	/** Returns the names of all types declared in files. */
	public Set<String> getAllTypeNames() throws StorageException {
		return new HashSet<>(TypeInfo.getTypeNames(getAllTypes()));
	}

	/** Returns the type information of all external libraries. */
	public Set<TypeInfo> getAllLibraryTypes() throws StorageException {
		Set<TypeInfo> result = new HashSet<>();
		PairList<String, TypeInfo> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (isLibraryInfoPath(entries.getFirst(i)) && entries.getSecond(i) != null) {
				result.add(entries.getSecond(i));
			}
		}
		return result;
	}
}
