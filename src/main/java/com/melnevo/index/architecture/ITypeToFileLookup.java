package com.melnevo.index.architecture;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Interface to get files for a given type.
 */
public interface ITypeToFileLookup {

	/** Lookup for file based architectures. */
	ITypeToFileLookup IDENTITY_LOOKUP = new ITypeToFileLookup() {

		@Override
		public List<String> getFilesForType(String type) {
			// In file-based architectures the "type" already is the file path, so it maps to
			// itself.
			return Collections.singletonList(type);
		}
	};

	/** Creates the lookup fitting the given architecture definition. */
	public static ITypeToFileLookup create(ArchitectureDefinition architectureDefinition,
			final ListMap<String, String> typeToFilesLookup) {
		if (architectureDefinition.isFileBased()) {
			// This shared instance ignores typeToFilesLookup.
			return IDENTITY_LOOKUP;
		}
		return new ITypeToFileLookup() {
			@Override
			public List<String> getFilesForType(String type) {
				// Types missing from the map yield an empty list.
				return typeToFilesLookup.getCollectionOrEmpty(type);
			}
		};
	}

	/** Retrieves all files for a given type. */
	List<String> getFilesForType(String type);

}
