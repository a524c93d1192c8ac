package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.js_export.ExportAsType;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * Holds information about which projects should have jobs scheduled.
 */
@ExportToJavaScript
public class ProjectSchedulingFilter implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The current scheduling mode, by default schedule all projects. */
	@ExportAsType("string")
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	/** The set of projects which are paused. */
	private final Set<String> pausedProjects = new HashSet<>();

	/** Sets the scheduling mode. */
	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	/** Pauses the project with the given name. */
	public void pauseProject(String projectName) {
		// This is a set, so pausing twice is the same as once. Resuming a project that is not
		// paused does nothing.
		pausedProjects.add(projectName);
	}

	/** Resumes the project with the given name. */
	public void resumeProject(String projectName) {
		pausedProjects.remove(projectName);
	}

	/** Returns whether the project with the given name is paused. */
	public boolean isProjectPaused(String projectName) {
		return pausedProjects.contains(projectName);
	}

	/** Returns whether the project with the given name should be scheduled. */
	public boolean isSchedulable(String projectName) {
		// The paused set is consulted only in ALL mode.
		switch (schedulingMode) {
		case ALL:
			return !pausedProjects.contains(projectName);
		case MAINTENANCE_ONLY:
			// This mode ignores the paused set. Only that exact project name is scheduled.
			return "##maintenance##".equals(projectName);
		// PAUSED and any other mode schedule nothing.
		case PAUSED:
		default:
			return false;
		}
	}

	/** Possible scheduling modes. */
	public enum ESchedulingMode {
		/** Schedule all projects. */
		ALL("all"),

		/** Schedule only the maintenance project. */
		MAINTENANCE_ONLY("maintenance only"),

		/** Schedule no projects. */
		PAUSED("none");

		/** Name of the scheduling mode as used in the UI. */
		private final String readableName;

		/** Creates an enum value with the given name. */
		private ESchedulingMode(String readableName) {
			this.readableName = readableName;
		}
	}
}
