package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.lib.commons.assessment.Assessment;

/**
 * A step of a development process reported from outside the code (e.g. a
 * manual test or review step) with its description, count, assessment and
 * execution time. Such artifacts live below {@link #PROCESS_PATH_PREFIX}.
 */
public class ExternalProcessStepInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path prefix of process artifacts. */
	public static final String PROCESS_PATH_PREFIX = "-non-code-";

	/** The description of the step. */
	private final String description;

	/** The count of the step (may be null). */
	private final Integer count;

	/** The assessment of the step (may be null). */
	private final Assessment assessment;

	/** The execution time of the step (may be null). */
	private final Double time;

	/** Constructor. */
	public ExternalProcessStepInfo(String description, Integer count, Assessment assessment, Double time) {
		this.description = description;
		this.count = count;
		this.assessment = assessment;
		this.time = time;
	}

	/** Returns whether the uniform path denotes a process artifact (or the root of all). */
	public static boolean isProcessArtifactPath(String uniformPath) {
		return uniformPath != null && (uniformPath.equals(PROCESS_PATH_PREFIX)
				|| uniformPath.startsWith(PROCESS_PATH_PREFIX + "/"));
	}

	/** Returns the description of the step. */
	public String getDescription() {
		return description;
	}

	/** Returns the count of the step, 1 if none is given. */
	public int getCountOrDefault() {
		if (count == null) {
			return 1;
		}
		return count;
	}

	/** Returns the assessment of the step (may be null). */
	public Assessment getAssessment() {
		return assessment;
	}

	/** Returns the execution time of the step, 0 if none is given. */
	public double getTime() {
		if (time == null) {
			return 0;
		}
		return time;
	}
}
