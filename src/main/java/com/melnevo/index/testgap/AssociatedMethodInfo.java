package com.melnevo.index.testgap;

import java.util.List;
import java.util.function.IntSupplier;

import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A {@link MethodInfo} associated with a file and a region within that file, i.e. essentially a versioned method.
 */
public class AssociatedMethodInfo extends MethodInfo implements Comparable<AssociatedMethodInfo> {

	private static final long serialVersionUID = 1L;

	private final String uniformPath;

	private final OffsetBasedRegion region;

	/**
	 * Creates a new versioned method information instance.
	 */
	public AssociatedMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo) {
		// Copies every MethodInfo field one by one. A new field in MethodInfo must also be added
		// here and in the clone constructor.
		super(methodInfo.getMethodName(), methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(),
				methodInfo.getHash(), methodInfo.getPredecessorKey(), methodInfo.getLastInfoUpdateCommit(),
				methodInfo.getPredecessorCommit(), methodInfo.getCrossAnnotationKeys());
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/**
	 * Clone constructor for creating a new AssociatedMethodInfo with modified cross annotation keys but same other
	 * content.
	 */
	private AssociatedMethodInfo(AssociatedMethodInfo other, List<String> crossAnnotationKeys) {
		super(other.getMethodName(), other.getCreationTimestamp(), other.getLastChangedTimestamp(), other.getHash(),
				other.getPredecessorKey(), other.getLastInfoUpdateCommit(), other.getPredecessorCommit(),
				crossAnnotationKeys);
		this.uniformPath = other.uniformPath;
		this.region = other.region;
	}

	@Override
	public String toString() {
		return String.format("Path: %s, region: %s, method name: %s", uniformPath, region, getMethodName());
	}

	/**
	 * Returns the uniform path, i.e. to which file this method is associated with.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns information about where the method is located in the file.
	 */
	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	@Override
	public int compareTo(AssociatedMethodInfo o) {
		// Null sorts before every instance.
		if (o == null) {
			return 1;
		}
		// Orders by uniform path, then region. The inherited equals compares only the MethodInfo
		// fields, so compareTo and equals can disagree.
		return ObjectUtils.compareInOrder(new IntSupplier[] { () -> uniformPath.compareTo(o.uniformPath),
				() -> region.compareTo(o.region) });
	}

	/**
	 * Returns whether this method has the same key as its predecessor.
	 */
	public boolean hasSameKeyAsPredecessor() {
		// False when there is no predecessor key, since the computed key is compared against null.
		return getKey().equals(getPredecessorKey());
	}

	/**
	 * Returns the key of {@link MethodInfoIndex} for this method.
	 */
	public String getKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * Returns an AssociatedMethodInfo that is equal to this instance but from which the cross annotation keys have been
	 * exchanged.
	 */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(List<String> crossAnnotationKeys) {
		// Path and region are carried over, and only the cross annotation keys are replaced.
		return new AssociatedMethodInfo(this, crossAnnotationKeys);
	}
}
