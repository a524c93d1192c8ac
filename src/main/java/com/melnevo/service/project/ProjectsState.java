package com.melnevo.service.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;

/** The analysis states of the projects a user can see. */
public class ProjectsState {

	/** The analysis state of each project. */
	private final Map<String, EAnalysisState> projectStates;

	/** Constructor. */
	public ProjectsState(Map<String, EAnalysisState> projectStates) {
		this.projectStates = projectStates;
	}

	/** Returns the analysis state of each project. */
	public Map<String, EAnalysisState> getProjectStates() {
		return projectStates;
	}

	/** Returns the projects (a new list). */
	public List<String> getProjects() {
		return new ArrayList<>(projectStates.keySet());
	}

	/** Returns the projects that are still in their initial analysis. */
	public List<String> getInitialProjects() {
		List<String> initialProjects = new ArrayList<>();
		projectStates.forEach((project, state) -> {
			if (state == EAnalysisState.INITIAL_ANALYSIS) {
				initialProjects.add(project);
			}
		});
		return initialProjects;
	}
}
