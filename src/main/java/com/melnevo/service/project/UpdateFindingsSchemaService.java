package com.melnevo.service.project;

import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;

/**
 * Updates the findings schema of a project after its analysis profile has changed: the project embeds the
 * stored version of its profile and is refreshed from its configuration.
 */
public class UpdateFindingsSchemaService {

	/** Updates the project with the current version of its analysis profile from the given index. */
	public static void updateProject(String projectId, AnalysisProfileIndex analysisProfileIndex,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, InternalServiceException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				serviceInfo.getRootStorageSystemProvider());
		configuration.setEmbeddedProfile(analysisProfileIndex.getValue(configuration.getAnalysisProfileName()));
		try {
			new ProjectCreator(serviceInfo.getRootStorageSystemProvider(), serviceInfo.getSpecificationLoader(),
					Optional.empty(), EInitializationReason.OTHER).refreshProject(configuration, true);
		} catch (ProjectConfigurationException | TriggerCompilationException e) {
			throw new InternalServiceException("Updating the findings schema of project " + projectId + " failed", e);
		}
	}
}
