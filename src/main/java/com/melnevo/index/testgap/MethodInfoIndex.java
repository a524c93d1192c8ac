package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Index that stores the method infos of methods at their corresponding uniform
 * paths.
 */
@AIndex(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodInfoIndex extends SerializationBasedValueIndexBase<MethodInfoContainer> implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "tga-method-info";

	/** Constructor */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Exact-match lookup of a {@link MethodInfo} for the given uniform path and
	 * region. May be {@code null}, and callers should check for this case.
	 */
	public MethodInfo getMethodInfo(String uniformPath, OffsetBasedRegion region) throws StorageException {
		// A path with no container gives null, the same as a region without a method.
		MethodInfoContainer container = getValue(uniformPath);
		if (container == null) {
			return null;
		}
		return container.getMethodInfo(region);
	}

	/** Finds the {@link MethodInfo}s for the given uniform paths and regions */
	public List<MethodInfo> getMethodInfosForExactPaths(PairList<String, OffsetBasedRegion> uniformPathsAndRegions)
			throws StorageException {
		List<MethodInfo> methodInfos = new ArrayList<>();
		// Keeps duplicates and order, so index i matches the input pairs.
		List<String> allUniformPaths = uniformPathsAndRegions.extractFirstList();

		// Load the container of each distinct path only once.
		List<String> distinctUniformPaths = allUniformPaths.stream().distinct().collect(Collectors.toList());
		// Values come back in the order of distinctUniformPaths.
		List<MethodInfoContainer> values = getValues(distinctUniformPaths);

		Map<String, MethodInfoContainer> methodInfoContainers = new HashMap<>();
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			methodInfoContainers.put(distinctUniformPaths.get(i), values.get(i));
		}

		for (int i = 0; i < allUniformPaths.size(); i++) {
			MethodInfoContainer methodInfoContainer = methodInfoContainers.get(allUniformPaths.get(i));
			// The result has one entry per input pair, null where the path has no container, so
			// indices match the input.
			if (methodInfoContainer != null) {
				OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
				methodInfos.add(methodInfoContainer.getMethodInfo(region));
			} else {
				methodInfos.add(null);
			}
		}
		return methodInfos;
	}

	/**
	 * Finds all {@link AssociatedMethodInfo}s whose paths start with any of the
	 * given prefixes.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefixes(List<String> uniformPathPrefixes)
			throws StorageException {
		return getAssociatedMethodInfos(getEntriesStartingWith(uniformPathPrefixes));
	}

	/**
	 * Finds all {@link AssociatedMethodInfo}s whose paths start with the given
	 * prefix.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		return getMethodInfosForPathPrefixes(Collections.singletonList(uniformPathPrefix));
	}

	/** Finds the {@link AssociatedMethodInfo}s for the given uniform path */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPath(String uniformPath) throws StorageException {
		return getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath));
	}

	/** Finds {@link AssociatedMethodInfo}s for the given uniform paths */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPaths(List<String> uniformPaths)
			throws StorageException {
		List<MethodInfoContainer> values = getValues(uniformPaths);
		// Pairs each path with its container by position. Paths without a container are dropped in
		// getAssociatedMethodInfos.
		return getAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	/**
	 * Finds all {@link AssociatedMethodInfo}s matching the given uniform paths
	 * and regions.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		// Unlike getMethodInfosForExactPaths, a repeated path is looked up once per occurrence.
		// The values stay aligned with the input positions.
		List<MethodInfoContainer> values = getValues(uniformPathsAndRegions.extractFirstList());
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndRegions.size(); i++) {
			String uniformPath = uniformPathsAndRegions.getFirst(i);
			OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
			MethodInfoContainer container = values.get(i);
			// A path without a container is skipped silently, but a known path without a method at
			// the region throws. The result can be shorter than the input, so indices need not
			// match.
			if (container != null) {
				MethodInfo methodInfo = container.getMethodInfo(region);
				if (methodInfo == null) {
					throw new StorageException("No method with region " + region + " found for " + uniformPath);
				}
				associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			}
		}
		return associatedMethodInfos;
	}

	/**
	 * Inserts the given method info into the index, merging it with the method
	 * infos already stored for the path.
	 */
	public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
			throws StorageException {
		// A single-entry container. If one is already stored for the path,
		// MethodInfoContainer.merge combines the two.
		MethodInfoContainer container = new MethodInfoContainer(Collections.singletonMap(region, methodInfo));
		setOrMergeValue(uniformPath, container, MethodInfoContainer::merge);
	}

	/**
	 * Removes the given regions from the index
	 */
	public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions) throws StorageException {
		MethodInfoContainer container = getValue(uniformPath);
		if (container != null) {
			regions.forEach(container::removeMethodInfo);
			// An empty container is removed rather than stored, so later lookups see the path as
			// unknown.
			if (container.isEmpty()) {
				removeValue(uniformPath);
			} else {
				// write the modified container back to the index
				setValue(uniformPath, container);
			}
		}
	}

	/** @see SerializationBasedValueIndexBase#byteArrayToValue */
	@Override
	protected MethodInfoContainer byteArrayToValue(byte[] bytes) throws StorageException {
		return MethodInfoContainer.deserialize(bytes);
	}

	/** @see SerializationBasedValueIndexBase#valueToByteArray */
	@Override
	protected byte[] valueToByteArray(MethodInfoContainer value) throws StorageException {
		return MethodInfoContainer.serialize(value);
	}

	/**
	 * Transforms a {@link PairList} mapping uniform paths to
	 * {@link MethodInfoContainer}s into a {@link List} of
	 * {@link AssociatedMethodInfo}s.
	 */
	private static List<AssociatedMethodInfo> getAssociatedMethodInfos(
			PairList<String, MethodInfoContainer> containers) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (Pair<String, MethodInfoContainer> container : containers) {
			if (container.getSecond() == null) {
				continue;
			}
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
				associatedMethodInfos.add(new AssociatedMethodInfo(container.getFirst(), entry.getKey(),
						entry.getValue()));
			}
		}
		return associatedMethodInfos;
	}

	/** Returns the key for "uniformPath" and "region". */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		// For example, "src/A.java#!#10#!#42". getRegion and getUniformPath split keys with
		// PartitionIndexBase.KEY_SEPARATOR_PATTERN, so that pattern must match this separator for
		// keys to parse back.
		return uniformPath + "#!#" + region.getStart() + "#!#" + region.getEnd();
	}

	/** Returns the {@link OffsetBasedRegion} contained in "key". */
	public static OffsetBasedRegion getRegion(String key) {
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key);
		// Offsets are read from parts 1 and 2. This assumes the path itself contains no separator.
		return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	/** Returns the uniform path contained in "key". */
	public static String getUniformPath(String key) {
		// A limit of 2 splits only at the first separator, so everything before it is the path.
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
	}

	/** Returns the uniform path and region contained in "key". */
	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegion(String key) {
		return new Pair<>(getUniformPath(key), getRegion(key));
	}

}
