package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

/**
 * Immutable import state of one project. InstanceImportIndex stores it under the project name.
 */
public class ProjectImportState implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String project;
	private final EProjectImportState state;
	private final String errorMessage;

	/** Constructor. */
	public ProjectImportState(String project) {
		this.project = project;
		this.state = EProjectImportState.NOT_SELECTED;
		this.errorMessage = "";
	}

	/** Constructor. */
	public ProjectImportState(String project, EProjectImportState state) {
		this.project = project;
		this.state = state;
		this.errorMessage = "";
	}

	/** Constructor. */
	public ProjectImportState(String project, EProjectImportState state, String errorMessage) {
		this.project = project;
		this.state = state;
		this.errorMessage = errorMessage;
	}

	public String getProject() {
		return project;
	}

	public EProjectImportState getState() {
		return state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** Enum for the possible states of a project import. */
	public enum EProjectImportState {
		/** Project has not been selected for import. */
		NOT_SELECTED,
		/** Project has been selected for import. */
		SCHEDULED_FOR_IMPORT,
		/** Import has completed successfully. */
		IMPORTED_SUCCESSFULLY,
		/** Import has completed with an error. */
		IMPORT_FAILED
	}

}
