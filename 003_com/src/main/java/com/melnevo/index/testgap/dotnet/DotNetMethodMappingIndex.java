package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.List;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for .NET method mappings. Provides the mapping from a .NET assembly
 * name, method token tuple to the correct {@link SourceLocation}.
 */
public class DotNetMethodMappingIndex extends SerializationBasedValueIndexBase<SourceLocation> {

	/** Name of the index. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** Constructor */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns mapping information for the given profiler IDs. The returned list
	 * may have null values to signal missing information for a certain profiler
	 * ID.
	 */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		// Keys are built in the order of the features, so each result position belongs to the
		// profiler ID at the same position.
		List<String> keys = CollectionUtils.map(features,
				feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));
		return getValues(keys);
	}

	/**
	 * Computes the store key given an assembly ID and a method ID. For unknown
	 * reasons the assembly names differ in casing when retrieved from debug
	 * info or from the agent. We therefore make the assembly lower case.
	 */
	private static String createKey(String assemblyName, String methodToken) {
		// Key format is "<lowercased assembly>#!#<token>", e.g. "Foo.Core" and "0600001" give
		// "foo.core#!#0600001". The separator ends the prefix that clearAssemblyInfo removes, so
		// clearing "foo" removes "foo#!#..." keys but not "foobar#!#...".
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/**
	 * Writes the given mapping information into the index.
	 */
	public void putMapping(String assemblyName, String methodToken, SourceLocation location) throws StorageException {
		setValue(createKey(assemblyName, methodToken), location);
	}

	/**
	 * Clears all entries of the given assembly.
	 */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// remove all entries stored for that assembly
		store.removeByPrefix(StringUtils.stringToBytes(createKey(assemblyName, "")));
	}
}
