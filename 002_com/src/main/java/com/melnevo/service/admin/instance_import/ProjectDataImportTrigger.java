/*
 * Imports project backups downloaded from another instance, driven by the per-project states kept
 * in the instance import index. doExecute checks for the scheduled state and marks the run as
 * started. It then goes through each project still scheduled for import: it records a progress
 * message, downloads the project's backup through the client and passes it to the backup reader,
 * then stores a success or failure state for that project. A download or import failure is
 * recorded for that project and the loop goes on to the next one. A StorageException ends the run
 * before the finished state is set.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Instance import trigger that downloads the project backups from the other Melnevo instance and imports them into
 * this one.
 */
public class ProjectDataImportTrigger extends InstanceImportTriggerBase {
	@Override
	public void doExecute() throws StorageException {
		// The scheduled state is checked before the run is moved to the started state.
		expectState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		setState(EInstanceImportState.PROJECT_IMPORT_STARTED);

		InstanceImportIndex instanceImportIndex = openInstanceImportIndex();
		ProjectIndex projectIndex = IndexUtils.getGlobalPartition(rootStorageSystem).openIndex("projects",
				ProjectIndex.class, null);

		// Only projects in SCHEDULED_FOR_IMPORT are processed; projects already marked as imported
		// or failed are left as they are.
		for (ProjectImportState project : instanceImportIndex.getProjectStates()) {
			if (project.getState() == ProjectImportState.EProjectImportState.SCHEDULED_FOR_IMPORT) {
				importProject(project, instanceImportIndex, projectIndex);
			}
		}

		setState(EInstanceImportState.PROJECT_IMPORT_FINISHED);
	}

	private void importProject(ProjectImportState project, InstanceImportIndex instanceImportIndex,
							   ProjectIndex projectIndex) throws StorageException {
		String projectName = project.getProject();

		// Checking existence up front serves two purposes: it picks the wording of the progress
		// message, and it decides whether the reader may create the project.
		boolean projectExists = projectIndex.getValue(projectName) != null;
		updateImportProgress(projectName, projectExists, instanceImportIndex);

		byte[] backupData;
		try {
			// The whole backup is held in memory as a byte array before it is read.
			backupData = client.loadProjectBackup(projectName, serverDetails);
		} catch (ServiceCallException e) {
			instanceImportIndex.setProjectState(
					new ProjectImportState(projectName, ProjectImportState.EProjectImportState.IMPORT_FAILED,
							"Could not download backup: " + e.getMessage()));
			// Returning here skips the import and leaves the failure state with the download error
			// as this project's result.
			return;
		}

		BackupReadingParameters parameters = new BackupReadingParameters(rootStorageSystem, specificationLoader,
				getLogger()).setCreateProjects(!projectExists);
		try (InputStream stream = new ByteArrayInputStream(backupData)) {
			BackupReader.importBackupData(stream, parameters);
			instanceImportIndex.setProjectState(
					new ProjectImportState(projectName, ProjectImportState.EProjectImportState.IMPORTED_SUCCESSFULLY));
		} catch (IOException | ServiceException | TriggerCompilationException | ProjectConfigurationException e) {
			instanceImportIndex.setProjectState(
					new ProjectImportState(projectName, ProjectImportState.EProjectImportState.IMPORT_FAILED,
							"Could not import backup: " + e.getMessage()));
		}
	}

	/**
	 * Stores a progress message under the started state. For example, it writes "Reimporting
	 * project foo" when foo already exists and "Importing project foo" otherwise.
	 */
	private static void updateImportProgress(String projectName, boolean projectExists,
											 InstanceImportIndex instanceImportIndex) throws StorageException {
		String importing = "Importing";
		if (projectExists) {
			importing = "Reimporting";
		}

		instanceImportIndex.setImportProgress(
				new InstanceImportProgress(EInstanceImportState.PROJECT_IMPORT_STARTED,
						importing + " project " + projectName));
	}
}
