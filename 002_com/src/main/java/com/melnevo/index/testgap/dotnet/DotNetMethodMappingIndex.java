package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.List;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for storing .NET method mappings.
 *
 * Keys are a combination of assembly name and method token. The value is a source
 * location, i.e. the file the method is declared in and the source code region
 * belonging to the method.
 *
 * All data belonging to a single assembly can be re-written by clearing the
 * assembly's entries and putting its new mappings.
 */
public class DotNetMethodMappingIndex extends SerializationBasedValueIndexBase<SourceLocation> {

	/** The name of this index. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** {@inheritDoc} */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the source locations for the given features. */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		// One key per feature, in feature order, built exactly as putMappings builds them.
		List<String> keys = CollectionUtils.map(features,
				feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));

		return getValues(keys);
	}

	private static String createKey(String assemblyName, String methodToken) {
		// The assembly name is lowercased, so lookups, puts and clears match whatever its case;
		// the token is kept as given. For example, "Foo" with token "42" gives "foo#!#42". The
		// separator also ends the prefix used by clearAssemblyInfo, so clearing "foo" cannot touch
		// "foobar".
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/** Adds the given mappings into the index. */
	public void putMappings(String assemblyName, PairList<String, SourceLocation> mappings) throws StorageException {
		PairList<String, SourceLocation> mappingsWithAssembly = new PairList<>();
		for (int i = 0; i < mappings.size(); i++) {
			// Tokens are qualified with the assembly, so equal tokens from different assemblies
			// never collide.
			mappingsWithAssembly.add(createKey(assemblyName, mappings.getFirst(i)), mappings.getSecond(i));
		}

		setValues(mappingsWithAssembly);
	}

	/**
	 * Clears all entries for the given assembly.
	 */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// remove all the mappings where the key starts with "assemblyName#!#".
		this.store.removeByPrefix(StringUtils.stringToBytes(createKey(assemblyName, "")));
	}
}
