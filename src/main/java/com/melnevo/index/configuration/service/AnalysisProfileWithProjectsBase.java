package com.melnevo.index.configuration.service;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * An analysis profile together with the projects that use it, as the
 * analysis profile info service sends it (serialized).
 */
public abstract class AnalysisProfileWithProjectsBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The projects that use the profile. */
	private final List<ProjectInfo> projects;

	/** Constructor. */
	protected AnalysisProfileWithProjectsBase(List<ProjectInfo> projects) {
		this.projects = projects;
	}
}
