package com.melnevo.index.utils;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper for project related tasks which are applicable to all type of
 * projects.
 */
public class ProjectUtils {

	/** Returns the alias of the given project, or the project name if it has no alias. */
	public static String resolveProjectAlias(String projectName, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Opens the global index and delegates to the ProjectIndex overload.
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		return resolveProjectAlias(projectName, projectIndex);
	}

	/** Returns the alias of the given project, or the project name if it has no alias. */
	public static String resolveProjectAlias(String projectName, ProjectIndex projectIndex) throws StorageException {
		String projectAlias = projectIndex.getValue(projectName).getAlias();
		// An empty alias counts as no alias, so the project name is returned instead.
		if (StringUtils.isEmpty(projectAlias)) {
			return projectName;
		}
		return projectAlias;
	}
}
