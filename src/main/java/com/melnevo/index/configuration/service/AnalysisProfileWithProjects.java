package com.melnevo.index.configuration.service;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;

/** The whole analysis profile with the projects that use it. */
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis profile. */
	private final AnalysisProfile analysisProfile;

	/** Constructor. */
	public AnalysisProfileWithProjects(AnalysisProfile analysisProfile, List<ProjectInfo> projects) {
		super(projects);
		this.analysisProfile = analysisProfile;
	}
}
