package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index which maps assembly names together with methodtokens to SourceLocations.
 * 
 * A method mapping is &lt;AssemblyName&gt;#!#&lt;MethodToken&gt; --&gt; SourceLocation
 */
@AIndex(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
public class DotNetMethodMappingIndex extends ValueIndexBase<SourceLocation> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** Constructor. */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Finds associations for the given {@code features} and returns them. For some features the returned list will not
	 * contain a corresponding SourceLocation (including the case that no mapping exists yet for an assembly).
	 */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		List<String> keys = CollectionUtils.map(features,
				feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));
		return getValues(keys);
	}

	/**
	 * Creates the key for a lookup in the index.
	 */
	private static String createKey(String assemblyName, String methodToken) {
		// assembly names are matched case-insensitively
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/** Writes the given mapping information into the index. */
	public void putMapping(String assemblyName, String methodToken, SourceLocation location) throws StorageException {
		setValue(createKey(assemblyName, methodToken), location);
	}

	/**
	 * <p>
	 * Removes old mappings for the given assembly, and replaces them with the given ones.
	 * </p>
	 */
	public void replaceMappings(String assemblyName, PairList<String, SourceLocation> mappings)
			throws StorageException {
		Map<String, byte[]> existingValues = new HashMap<>();
		// The separator in the prefix keeps assembly "foo" from matching keys of "foobar".
		store.scan(createKey(assemblyName, ""),
				(key, value) -> existingValues.put(StringUtils.bytesToString(key), value));

		PairList<String, byte[]> valuesToSet = new PairList<>();
		for (int i = 0; i < mappings.size(); i++) {
			String key = createKey(assemblyName, mappings.getFirst(i));
			byte[] value = valueToByteArray(mappings.getSecond(i));
			// New keys have no existing value and are always written; unchanged values are skipped
			// to avoid needless writes.
			if (!Arrays.equals(existingValues.get(key), value)) {
				valuesToSet.add(key, value);
			}
		}
		store.putWithStrings(valuesToSet);

		// Remove mappings that are no longer present
		Set<String> keysToRemove = new HashSet<>(existingValues.keySet());
		// Whatever remains are tokens the new mapping set no longer contains.
		keysToRemove.removeAll(CollectionUtils.map(mappings.extractFirstList(), token -> createKey(assemblyName, token)));
		// Skips the store call when no stale mappings exist.
		if (!keysToRemove.isEmpty()) {
			store.removeWithStrings(new ArrayList<>(keysToRemove));
		}
	}

	/**
	 * Removes all mappings stored for the given assembly, which were stored for any previous mapping.
	 */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// Clears every token of the assembly; the name is lower-cased like all keys, so spelling
		// case does not matter.
		removeEntriesStartingWith(Arrays.asList(createKey(assemblyName, "")));
	}

	@Override
	protected byte[] valueToByteArray(SourceLocation location) throws StorageException {
		// Layout: path as modified UTF-8 with a two-byte length, then start and end line as
		// four-byte ints. byteArrayToValue must read in the same order, and replaceMappings
		// compares these bytes directly.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			dos.writeUTF(location.getUniformPath());
			dos.writeInt(location.getRegion().getStart());
			dos.writeInt(location.getRegion().getEnd());
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			// This includes paths that are too long for writeUTF.
			throw new StorageException(e);
		}
	}

	@Override
	protected SourceLocation byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes))) {
			String sourceFile = din.readUTF();
			// Java evaluates arguments left to right, so start is read before end.
			LineBasedRegion region = new LineBasedRegion(din.readInt(), din.readInt());
			return new SourceLocation(region, sourceFile);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
