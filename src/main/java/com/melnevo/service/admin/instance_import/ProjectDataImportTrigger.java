/*
 * Runs the project phase of an instance import: it requires the scheduled phase, marks the
 * instance as started, imports every project whose recorded state is scheduled for import, and
 * finally marks the phase finished. Each project's backup is downloaded through the inherited
 * client and applied with BackupReader. The global project index decides whether a project is
 * created or reimported in place. A download or import failure is written as that project's failed
 * state and the loop moves on, so one bad project does not stop the others. Per-project progress
 * text is written to the instance import index before each project starts.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.admin.instance_import.ProjectImportState.EProjectImportState;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Triggers import of the data of all projects in an instance that are scheduled
 * for import.
 */
public class ProjectDataImportTrigger extends InstanceImportTriggerBase {

	@Override
	public void doExecute() throws StorageException {
		// The phase must be scheduled; the state moves to started before any project is touched,
		// and to finished only after the loop has run.
		expectState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		setState(EInstanceImportState.PROJECT_IMPORT_STARTED);

		InstanceImportIndex instanceImportIndex = openInstanceImportIndex();

		// Opened once and shared by all projects; it is only used to test whether a project name
		// already exists.
		ProjectIndex projectIndex = IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(ProjectIndex.class, null);

		for (ProjectImportState project : instanceImportIndex.getProjectStates()) {
			// Projects in any other state, such as already imported or failed, are left untouched.
			if (project.getState() == EProjectImportState.SCHEDULED_FOR_IMPORT) {
				importProject(project, instanceImportIndex, projectIndex);
			}
		}

		setState(EInstanceImportState.PROJECT_IMPORT_FINISHED);
	}

	private void importProject(ProjectImportState project, InstanceImportIndex instanceImportIndex, ProjectIndex projectIndex) throws StorageException {
		String projectName = project.getProject();
		// This flag decides both the progress wording and whether the backup reader creates the
		// project.
		boolean projectExists = projectIndex.getValue(projectName) != null;
		updateImportProgress(projectName, projectExists, instanceImportIndex);

		byte[] backupData;
		try {
			backupData = client.loadProjectBackup(projectName, serverDetails);
		} catch (ServiceCallException e) {
			// The project is marked failed with the download error message, and the early return
			// skips the import so the loop can go on with the next project.
			instanceImportIndex.setProjectState(new ProjectImportState(projectName, EProjectImportState.IMPORT_FAILED,
					"Could not download backup: " + e.getMessage()));
			return;
		}
		// Project creation is enabled only for projects missing from the global index; an existing
		// project is reimported into place.
		BackupReadingParameters parameters = new BackupReadingParameters(rootStorageSystemProvider,
				specificationLoader,
				MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystemProvider), getLogger())
				.setCreateProjects(!projectExists);

		// The whole backup is held in memory as a byte array and wrapped in a stream for the
		// reader.
		try (InputStream stream = new ByteArrayInputStream(backupData)) {
			BackupReader.importBackupData(stream, parameters);
			instanceImportIndex.setProjectState(new ProjectImportState(projectName, EProjectImportState.IMPORTED_SUCCESSFULLY));
		} catch (IOException | ServiceException | TriggerCompilationException | ProjectConfigurationException |
				 SolmeRioException e) {
			// Any of these import errors is recorded as this project's failure instead of
			// propagating, so the remaining projects are still imported.
			instanceImportIndex.setProjectState(new ProjectImportState(projectName, EProjectImportState.IMPORT_FAILED,
					"Could not import backup: " + e.getMessage()));
		}
	}

	private static void updateImportProgress(String projectName, boolean projectExists, InstanceImportIndex instanceImportIndex) throws StorageException {
		String importing = "Importing";
		// Example: for an existing project "alpha" the progress text becomes "Reimporting project
		// alpha"; for a new one it is "Importing project alpha".
		if (projectExists) {
			importing = "Reimporting";
		}
		instanceImportIndex.setImportProgress(new InstanceImportProgress(EInstanceImportState.PROJECT_IMPORT_STARTED, importing + " project " + projectName));
	}
}
