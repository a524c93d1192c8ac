package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** How often a method was executed in production (ABAP usage analysis). */
public class UsageInfo extends MethodInfoBase implements Comparable<UsageInfo> {

	/** The number of executions. */
	private final long executionCount;

	/** Constructor. */
	public UsageInfo(String uniformPath, OffsetBasedRegion region, long executionCount,
			AssociatedMethodInfo methodInfo) {
		super(uniformPath, region, methodInfo);
		this.executionCount = executionCount;
	}

	/** Returns the number of executions. */
	public long getExecutionCount() {
		return executionCount;
	}

	/** Orders by uniform path, then by the start of the method's region. */
	@Override
	public int compareTo(UsageInfo other) {
		int pathComparison = getUniformPath().compareTo(other.getUniformPath());
		if (pathComparison != 0) {
			return pathComparison;
		}
		return Integer.compare(getAssociatedRegion().getStart(), other.getAssociatedRegion().getStart());
	}
}
