package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Base class of the information on a method of a file: its path, its region and its {@link AssociatedMethodInfo}. */
public abstract class MethodInfoBase {

	/** The uniform path of the method's file. */
	private String uniformPath;

	/** The region of the method in the file. */
	private final OffsetBasedRegion associatedRegion;

	/** The information on the method, or null if unknown. */
	protected final AssociatedMethodInfo methodInfo;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion associatedRegion, AssociatedMethodInfo methodInfo) {
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.methodInfo = methodInfo;
	}

	/** Returns the uniform path of the method's file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the path under which the method is shown, e.g. the architecture path of its file. */
	public void setUniformPathToFile(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the region of the method in the file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the information on the method, or null if unknown. */
	public AssociatedMethodInfo getMethodInfo() {
		return methodInfo;
	}
}
