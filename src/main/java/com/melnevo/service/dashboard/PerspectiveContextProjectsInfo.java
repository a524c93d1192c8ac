package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class holds information about projects.
 */
@ExportToJavaScript
public class PerspectiveContextProjectsInfo {

    /**
     * The existing projects, sorted.
     */
    public final List<String> projects;

    /**
     * Information about the projects, sorted by name and without descriptions.
     */
    public final List<ProjectInfo> projectsInfo;

    /**
     * The project ids and aliases.
     */
    public final Set<String> allProjectIdsAndAliases;

    /**
     * The projects and their current analysis states.
     */
    public final Map<String, EAnalysisState> projectsStates;

    /**
     * The initial projects.
     */
    public final List<String> initialProjects;

    /**
     * Constructor.
     */
    public PerspectiveContextProjectsInfo(List<ProjectInfo> projectInfos, Set<String> projectIdsAndAliases, ProjectsState projectsState) {
        // The field refers to the caller's list itself. Sorting and clearing descriptions below
        // therefore change the caller's list and its ProjectInfo objects.
        this.projectsInfo = projectInfos;
        // Case-insensitive order by name, using the default-locale toLowerCase. A null name throws
        // here.
        Collections.sort(projectInfos, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));
        clearProjectDescriptions();
        this.allProjectIdsAndAliases = projectIdsAndAliases;
        this.projectsStates = projectsState.getProjectStates();
        // Project names are sorted with natural, case-sensitive order, unlike projectsInfo above.
        this.projects = CollectionUtils.sort(projectsState.getProjects());
        this.initialProjects = projectsState.getInitialProjects();
    }

    /**
     * Sets each description to null on the shared ProjectInfo objects themselves.
     */
    private void clearProjectDescriptions() {
        projectsInfo.forEach(info -> info.setDescription(null));
    }
}
