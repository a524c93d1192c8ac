package com.melnevo.index.configuration.service;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/** The name of an analysis profile with the projects that use it. */
public class AnalysisProfileNameWithProjects extends AnalysisProfileWithProjectsBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the analysis profile. */
	private final String analysisProfileName;

	/** Constructor. */
	public AnalysisProfileNameWithProjects(String analysisProfileName, List<ProjectInfo> projects) {
		super(projects);
		this.analysisProfileName = analysisProfileName;
	}
}
