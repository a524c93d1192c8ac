package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Bundles data for the Test Gap Dialog. */
public class TestGapInfo extends MethodInfoBase {

	/** Default value if a Method is not executed. */
	public static final int UNTESTED_TIMESTAMP = -1;

	/** The timestamp of the last test run. */
	private final long lastTestedTimestamp;

	/** Constructor. */
	public TestGapInfo(String uniformPath, OffsetBasedRegion region,
			List<AssociatedMethodTimestamp> correspondingTestInfos, AssociatedMethodInfo methodInfo) {
		// Uses the latest test timestamp, so timestamps 100 and 250 give 250. An empty list gives
		// UNTESTED_TIMESTAMP (-1).
		this(uniformPath, region,
				correspondingTestInfos.stream().mapToLong(info -> info.getTimestamp()).max()
						.orElse(UNTESTED_TIMESTAMP),
				methodInfo);
	}

	/** Constructor. */
	public TestGapInfo(String uniformPath, OffsetBasedRegion region, long lastTestedTimestamp,
			AssociatedMethodInfo methodInfo) {
		super(uniformPath, region, methodInfo);
		this.lastTestedTimestamp = lastTestedTimestamp;
	}

	/** Getter for lastTestedTimestamp. */
	public long getLastTestedTimestamp() {
		return lastTestedTimestamp;
	}

	/** Returns true, if the Method is tested after his last change. */
	private boolean isTestedAfterLastChange(long lastChangeTimestamp) {
		if (methodInfo == null) {
			return false;
		}

		// A test run at the same timestamp as the change counts as tested.
		return lastTestedTimestamp >= lastChangeTimestamp;
	}

	/**
	 * Returns true, if the method is a new addition compared to given old
	 * project state.
	 */
	private boolean isNew(long referenceTimestamp) {
		if (methodInfo == null) {
			return false;
		}
		return methodInfo.getCreationTimestamp() > referenceTimestamp;
	}

	/**
	 * Returns true, if the Method has not changed compared to given old project
	 * state.
	 */
	private boolean isUnchanged(long referenceTimestamp, long lastChangeTimestamp) {
		if (methodInfo == null) {
			return true;
		}

		// A change exactly at the reference timestamp still counts as unchanged.
		return lastChangeTimestamp <= referenceTimestamp;
	}

	/**
	 * Returns the given last change timestamp if present, otherwise the last
	 * change timestamp of the method.
	 */
	private long getLastChange(Long lastChangeTimestamp) {
		if (lastChangeTimestamp != null) {
			return lastChangeTimestamp;
		}
		// Needs a non-null methodInfo. getNodeState returns NA before calling this.
		return methodInfo.getLastChangedTimestamp();
	}

	/**
	 * Returns the summary state belonging to this leaf. An unchanged leaf
	 * yields UNCHANGED, a changed leaf that was tested or executed after its
	 * last change yields TESTED_CHURN, and an untested changed leaf yields
	 * UNTESTED_ADDITION or UNTESTED_CHANGE.
	 */
	public ETestGapState getNodeState(long referenceTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> executionIndexes) throws StorageException {
		return getNodeState(referenceTimestamp, executionOnly, executionIndexes, null, null);
	}

	/**
	 * Returns the summary state belonging to this leaf. If given, the last
	 * change timestamp is used instead of the method's own one, and the storage
	 * system is used to include cross annotations of predecessors.
	 */
	public ETestGapState getNodeState(long referenceTimestamp, boolean executionOnly,
			List<ExecutedMethodIndex> executionIndexes, Long lastChangeTimestamp,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// All later steps dereference methodInfo, so a leaf without one is reported as NA.
		if (methodInfo == null) {
			return ETestGapState.NA;
		}

		long lastChange = getLastChange(lastChangeTimestamp);

		if (executionOnly) {
			// In execution-only mode the change state is ignored. A method is EXECUTED if it was
			// tested at or after the reference timestamp or if any execution index contains it.
			if (lastTestedTimestamp < referenceTimestamp && !isExecuted(executionIndexes,
					getMethodInfoForCrossAnnotation(projectStorageSystem, lastChange))) {
				return ETestGapState.NOT_EXECUTED;
			} else {
				return ETestGapState.EXECUTED;
			}
		}

		// Checked before the test check, so an unchanged method is never reported as TESTED_CHURN.
		if (isUnchanged(referenceTimestamp, lastChange)) {
			return ETestGapState.UNCHANGED;
		}

		if (isTestedAfterLastChange(lastChange)
				|| isExecuted(executionIndexes,
				getMethodInfoForCrossAnnotation(projectStorageSystem, lastChange))) {
			return ETestGapState.TESTED_CHURN;
		}
		// Only changed methods with neither a test nor an execution since their last change reach
		// this point.
		if (isNew(referenceTimestamp)) {
			return ETestGapState.UNTESTED_ADDITION;
		}
		return ETestGapState.UNTESTED_CHANGE;
	}

	/**
	 * Collects all cross annotations from commits that are displayed.
	 */
	private AssociatedMethodInfo getMethodInfoForCrossAnnotation(SchemaAwareStorageSystem projectStorageSystem,
			long lastChange) throws StorageException {

		// Without a storage system there is no predecessor walk, and only the method's own
		// cross-annotation keys are used.
		if (projectStorageSystem == null) {
			return methodInfo;
		}
		Set<String> crossAnnotationKeys = new HashSet<>();
		AssociatedMethodInfo currentInfo = methodInfo;
		// Collects keys of every version changed after lastChange. currentInfo must not become
		// null before a version at or before lastChange is reached.
		while (currentInfo.getLastChangedTimestamp() > lastChange) {
			crossAnnotationKeys.addAll(currentInfo.getCrossAnnotationKeys());
			currentInfo = currentInfo.getPredecessor(projectStorageSystem);
		}
		// Keys of the version that stopped the loop are added. Keys are then taken from its
		// predecessor, if there is one.
		crossAnnotationKeys.addAll(currentInfo.getCrossAnnotationKeys());
		currentInfo = currentInfo.getPredecessor(projectStorageSystem);
		if (currentInfo != null) {
			crossAnnotationKeys.addAll(currentInfo.getCrossAnnotationKeys());
		}

		// The set removes duplicate keys across versions. The resulting key order is unspecified.
		return methodInfo.cloneWithCrossAnnotationKeys(new ArrayList<>(crossAnnotationKeys));
	}

	private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes, AssociatedMethodInfo methodInfo)
			throws StorageException {
		// An empty index list means nothing is executed.
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfo)) {
				return true;
			}
		}
		return false;
	}
}
