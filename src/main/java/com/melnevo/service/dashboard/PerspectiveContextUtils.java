/*
 * Builds a ProjectsState that maps each project visible under the caller's permissions to its
 * analysis state, which is read from that project's own storage system. A project name or alias is
 * resolved to an ID only to open storage, so the map keys stay as the visible names.
 */
package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Util methods to be used in several places.
 */
public class PerspectiveContextUtils {

    /**
     * Extracts the projects state.
     *
     * @param serviceInfo Service information to be used for retrieval.
     * @return The projects state.
     * @throws StorageException in case of problems.
     */
    public static ProjectsState getProjectsState(ISolmeRioServiceInfo serviceInfo) throws StorageException {
        Map<String, EAnalysisState> projectStates = new HashMap<>();
        ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
        for (String project : serviceInfo.getPermissions().getVisibleProjects(true)) {
            // The resolved ID opens the storage, but the state is stored under the name as listed,
            // so callers look it up by that name.
            String projectId = projectIndex.resolveAlias(project);

            try {
                SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(
                        serviceInfo.getRootStorageSystemProvider(), projectId);
                projectStates.put(project,
                        projectStorageSystem.openProjectIndex(AnalysisProgressIndex.class, null).getAnalysisState());
            } catch (StorageException e) {
                // A storage failure here drops only this project from the map and is logged, so
                // the remaining projects still get their states.
                serviceInfo.getLogger().error("Failed to determine project state: " + e.getMessage(), e);
            }
        }
        return new ProjectsState(projectStates);
    }
}
