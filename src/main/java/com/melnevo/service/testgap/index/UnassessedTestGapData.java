package com.melnevo.service.testgap.index;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.testgap.MethodLocation;

/** The methods of a test gap analysis with their change and test times, before they are assessed. */
public class UnassessedTestGapData {

	/** Timestamp of methods that were never tested. */
	public static final long NEVER_TESTED = -1;

	/** The methods. */
	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/** Adds a method. */
	public void addMethod(UnassessedMethodData method) {
		methods.add(method);
	}

	/** Returns the methods. */
	public List<UnassessedMethodData> getMethods() {
		return methods;
	}

	/** A method with the times of its creation, its last change and its last test. */
	public static class UnassessedMethodData {

		/** The location. */
		private final MethodLocation location;

		/** The name. */
		private final String methodName;

		/** The time the method was created. */
		private final long creationTimestamp;

		/** The time of the last change. */
		private final long lastChangeTimestamp;

		/** The time of the last test, {@link #NEVER_TESTED} if it was never tested. */
		private final long lastTestedTimestamp;

		/** Constructor. */
		public UnassessedMethodData(MethodLocation location, String methodName, long creationTimestamp,
				long lastChangeTimestamp, long lastTestedTimestamp) {
			this.location = location;
			this.methodName = methodName;
			this.creationTimestamp = creationTimestamp;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestedTimestamp = lastTestedTimestamp;
		}

		/** Returns the location. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the name. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the time the method was created. */
		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		/** Returns the time of the last change. */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the time of the last test, {@link #NEVER_TESTED} if it was never tested. */
		public long getLastTestedTimestamp() {
			return lastTestedTimestamp;
		}

		/** Returns a copy with another time of the last change. */
		public UnassessedMethodData withLastChangeTimestamp(Long timestamp) {
			return new UnassessedMethodData(location, methodName, creationTimestamp, timestamp, lastTestedTimestamp);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return methodName + " (" + location + ")";
		}
	}
}
