package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** The {@link MethodInfo}s of the methods of one file, by the region of each method. */
public class MethodInfoContainer implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The method infos by region. */
	private final HashMap<OffsetBasedRegion, MethodInfo> methodInfos;

	/** Constructor. */
	public MethodInfoContainer(Map<OffsetBasedRegion, MethodInfo> methodInfos) {
		this.methodInfos = new HashMap<>();
		// Keyed by plain regions, and looked up as plain regions: a subclass such as MatchRegion never
		// equals a plain region.
		methodInfos.forEach((region, info) -> this.methodInfos.put(toPlainRegion(region), info));
	}

	/** Returns the plain region with the offsets of the given one, as the map keys its method infos. */
	private static OffsetBasedRegion toPlainRegion(OffsetBasedRegion region) {
		return new OffsetBasedRegion(region.getStart(), region.getEnd());
	}

	/** Returns the method info of the given region, or null. */
	public MethodInfo getMethodInfo(OffsetBasedRegion region) {
		return methodInfos.get(toPlainRegion(region));
	}

	/** Removes the method info of the given region. */
	public void removeMethodInfo(OffsetBasedRegion region) {
		methodInfos.remove(toPlainRegion(region));
	}

	/** Returns the regions with their method infos. */
	public Set<Map.Entry<OffsetBasedRegion, MethodInfo>> entrySet() {
		return methodInfos.entrySet();
	}

	/** Returns the regions of the methods. */
	public Set<OffsetBasedRegion> keySet() {
		return methodInfos.keySet();
	}

	/** Returns the methods of the container as methods of the file with the given uniform path. */
	public List<AssociatedMethodInfo> getAllMethodInfos(String uniformPath) {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : methodInfos.entrySet()) {
			result.add(new AssociatedMethodInfo(uniformPath, entry.getKey(), entry.getValue()));
		}
		return result;
	}

	/** Returns whether the container holds no method. */
	public boolean isEmpty() {
		return methodInfos.isEmpty();
	}

	/** Returns a container with the methods of both; the second one's info wins for a region in both. */
	public static MethodInfoContainer merge(MethodInfoContainer first, MethodInfoContainer second) {
		MethodInfoContainer merged = new MethodInfoContainer(first.methodInfos);
		merged.methodInfos.putAll(second.methodInfos);
		return merged;
	}

	/** Serializes the given container. */
	public static byte[] serialize(MethodInfoContainer container) throws StorageException {
		return StorageUtils.serialize(container);
	}

	/** Deserializes a container serialized with {@link #serialize(MethodInfoContainer)}. */
	public static MethodInfoContainer deserialize(byte[] bytes) throws StorageException {
		return (MethodInfoContainer) StorageUtils.deserialize(bytes);
	}
}
