package com.melnevo.index.architecture.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for mapping path based metrics to architecture based ones.
 * 
 * <ul>
 * <li>Key: {@code <type><analysis-kind><regex>-architectures-/<componentPath>
 * <-sep-><path>}</li>
 * <li>Value: is not used, an empty {@code byte[]} is used.</li>
 * </ul>
 * 
 * This index support searching by {@code <type><analysis-kind><path>} (also
 * some other parts) to retrieve all mappings of the path. It also supports
 * searching for a {@code <componentPath>} to find all mappings for this
 * component, this can be used to get all metrics for an architecture
 * component.
 * 
 */
@AIndex(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class MetricsToArchitectureMetricsMappingIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "metric-to-arch-mapping";

	/**
	 * Separator used for the key, the keys will be sorted by the second part
	 * first (i.e. the architecture path), the first part is only needed to
	 * determine new mappings.
	 */
	private static final String SEPARATOR = "<-sep->";

	/** Constant indicating that no mappings are contained for this key */
	public static final String NO_MAPPINGS = "--NO_MAPPING--";

	/** Empty array used for the value */
	public static final byte[] EMPTY_BYTE = new byte[0];

	/** Constructor */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	private static String createMapping(String path1, String path2) {
		return path1 + SEPARATOR + path2;
	}

	/**
	 * Inverts the internal mapping and returns a mapping that can be used for
	 * searching all metrics of a component based on the regex for getting the
	 * process and analysis type.
	 */
	public static String invertKey(String key) {
		String[] parts = splitMapping(key);
		// "x<-sep->y" becomes "y<-sep->x"; inverting twice gives the original key.
		return createMapping(parts[1], parts[0]);
	}

	/**
	 * Splits the mapping into the separate parts: first the regex part and then
	 * the path to match or the architecture component path
	 */
	public static String[] splitMapping(String mapping) {
		// The limit 2 splits only at the first separator, and later separators stay in the second
		// part. A key without the separator yields a one-element array.
		return mapping.split(SEPARATOR, 2);
	}

	/** Sets the given keys in the index */
	public void setMappedPaths(List<String> mappings) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>(mappings.size());
		for (String key : mappings) {
			// Only the key's presence matters; every value is the same empty array.
			values.add(StringUtils.stringToBytes(key), EMPTY_BYTE);
		}
		store.put(values);
	}

	/** Removes these mappings from the index */
	public void removeMappings(List<String> mappings) throws StorageException {
		store.removeWithStrings(mappings);
	}

	/** Returns all mappings starting with the given value */
	public List<String> getMappingsStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<String>();
		// The stored values are ignored; only the keys are collected, in scan order.
		store.scanKeys(StringUtils.stringToBytes(prefix),
				(key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}
	
	/** Returns all mappings starting with the given values */
	public List<String> getMappingsStartingWith(
			List<String> prefixes) throws StorageException {
		List<String> mappings = new ArrayList<String>();
		// Each prefix is scanned on its own, so a key matching several prefixes appears several
		// times.
		for (String prefix : prefixes) {
			mappings.addAll(getMappingsStartingWith(prefix));
		}
		return mappings;
	}	

	/**
	 * Removes all mappings and their inverted mappings for the given
	 * architecture paths
	 */
	public void removeArchitectureMetricData(List<String> architecturePaths) throws StorageException {
		for (String path : architecturePaths) {
			removeMappings(getAllMappingsForArchitecture(path));
		}
	}

	/**
	 * Returns all mappings and their inverted mappings for the given
	 * architecture path
	 */
	public List<String> getAllMappingsForArchitecture(String architecture) throws StorageException {
		String architecturePath = "-architectures-/" + architecture;
		List<String> keys = getMappingsStartingWith(architecturePath);
		// The inverted forms are computed from the scanned keys before they are appended. The
		// result holds all found keys, then their inversions, so removal covers both directions.
		keys.addAll(CollectionUtils.map(keys, MetricsToArchitectureMetricsMappingIndex::invertKey));
		return keys;
	}

	/**
	 * Creates the mappings for all pairs of path + combined componentPath as
	 * well as the inverted mapping for each pair.
	 */
	public static List<String> createMappings(String currentComponentPath, Collection<String> matchedFiles) {
		ArrayList<String> mappedPaths = new ArrayList<>();
		for (String matchedFile : matchedFiles) {
				String combinedPath = ArchitectureMetricsUtils.getCombinedPath(currentComponentPath, matchedFile);
			// Two entries per file: one found by the file path, one found by the combined
			// component path.
			mappedPaths.add(createMapping(matchedFile, combinedPath));
			// inverted mapping, to find the file from the component path
			mappedPaths.add(createMapping(combinedPath, matchedFile));
		}
		return mappedPaths;
	}
}
