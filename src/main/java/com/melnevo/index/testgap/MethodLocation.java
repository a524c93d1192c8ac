package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.IntSupplier;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Location of a method, given by the file's uniform path and the method's region. */
public class MethodLocation implements Comparable<MethodLocation>, Serializable {

	private static final long serialVersionUID = 1L;


	private final String uniformPath;

	private final OffsetBasedRegion region;

	public MethodLocation(String uniformPath, OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}


	/** Returns the {@link OffsetBasedRegion} of the method. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Returns the uniform path in which the method is located */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public int compareTo(MethodLocation o) {
		// A null location sorts before every non-null one.
		if (o == null) {
			return 1;
		}
		// Locations are ordered by uniform path first, and by region only when the paths are
		// equal.
		return ObjectUtils.compareInOrder(new IntSupplier[] {
				() -> uniformPath.compareTo(o.uniformPath),
				() -> region.compareTo(o.region)
		});
	}

	@Override
	public int hashCode() {
		// This uses the same two fields as equals, so locations can serve as map keys, as they do
		// inside the pairs in the synchronizer.
		return Objects.hash(region, uniformPath);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodLocation) {
			MethodLocation other = (MethodLocation) obj;
			return Objects.equals(this.region, other.region) && Objects.equals(this.uniformPath, other.uniformPath);
		}
		return false;
	}

	@Override
	public String toString() {
		return "MethodLocation [" + uniformPath + ":" + region + "]";
	}

	/**
	 * Creates the index key from the uniform path and the region.
	 * @return this element as an encoded key
	 */
	public String toIndexKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * This is the inverse of toIndexKey, and it rejects a null key through the assertion.
	 */
	public static MethodLocation fromIndexKey(String key) {
		CCSMAssert.isNotNull(key, "Tried to interpret null as a MethodLocation. " +
				"This usually happens when you're working with predecessors of MethodInfos, which may contain " +
				"dummy values with null keys that need to be handled explicitly");
		Pair<String, OffsetBasedRegion> parsedKey = MethodInfoIndex.getUniformPathAndRegion(key);
		return new MethodLocation(parsedKey.getFirst(), parsedKey.getSecond());
	}
}
