/*
 * Loads a project file as text and reads it from XML as a ProjectConfiguration at the current
 * configuration version. It then creates the project in the main storage through ProjectCreator.
 * Failures while parsing or creating are rethrown as an IOException that names the file, and
 * success returns a status message.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * File loader for Melnevo projects.
 */
public class ProjectFileLoader implements IFileLoader {

	/** Extension of project files */
	public static final String EXTENSION = "tsproject";

	@Override
	public String loadFile(File file, IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader) throws IOException {
		// The file is read before the try, so an IOException from reading reaches the caller
		// directly rather than through the wrapping catch below.
		String projectFile = FileSystemUtils.readFile(file);

		try {
			// The XML is interpreted against EProjectConfigurationVersion.CURRENT_VERSION. The
			// string argument names the kind of content being read.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(projectFile,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

			// The creator gets Optional.empty() as its third argument and BACKUP as the
			// initialization reason of the configuration context.
			new ProjectCreator(mainStorageSystemProvider, specificationLoader, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP)
							.createProject(projectConfiguration);

		} catch (InternalServiceException | StorageException | TriggerCompilationException
				| ProjectConfigurationException e) {
			// The four checked error types are wrapped, with the original kept as the cause.
			throw new IOException("Failed to load project from file: " + file, e);
		}

		// This point is reached only after createProject returned without throwing.
		return "Successfully loaded: " + file;
	}

}
