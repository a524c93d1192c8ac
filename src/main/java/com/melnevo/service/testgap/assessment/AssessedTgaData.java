package com.melnevo.service.testgap.assessment;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

/** The assessed methods of a test gap analysis. */
public class AssessedTgaData {

	/** The methods. */
	private final List<AssessedMethodData> methods = new ArrayList<>();

	/** Adds a method. */
	public void addMethod(AssessedMethodData method) {
		methods.add(method);
	}

	/** Returns the methods. */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/** An assessed method. */
	public static class AssessedMethodData {

		/** The location. */
		private final MethodLocation location;

		/** The name. */
		private final String methodName;

		/** The assessment. */
		private final ETgaAssessment assessment;

		/** The state in the view of the request. */
		private final ETestGapState testGapState;

		/** Constructor. */
		public AssessedMethodData(MethodLocation location, String methodName, ETgaAssessment assessment,
				ETestGapState testGapState) {
			this.location = location;
			this.methodName = methodName;
			this.assessment = assessment;
			this.testGapState = testGapState;
		}

		/** Returns the location. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the name. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the assessment. */
		public ETgaAssessment getAssessment() {
			return assessment;
		}

		/** Returns the state in the view of the request. */
		public ETestGapState getTestGapState() {
			return testGapState;
		}
	}
}
