/*
 * Runs the global step of an instance import as a trigger. It checks that the service scheduled it
 * and marks the import as started. It then records every project listed by the source instance in
 * the import index, downloads the global backup and imports it into local storage. The state is
 * set to finished only when the whole import succeeds.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Loads global data from the remote server and sets it up locally (scheduled
 * from {@link InstanceImportService}).
 */
public class GlobalDataImportTrigger extends InstanceImportTriggerBase {

	@Override
	public void doExecute() throws StorageException, ServiceCallException {
		// Throws a StorageException unless the state is GLOBAL_IMPORT_SCHEDULED, which the service
		// writes just before scheduling this trigger.
		expectState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
		setState(EInstanceImportState.GLOBAL_IMPORT_STARTED);
		InstanceImportIndex instanceImportIndex = openInstanceImportIndex();
		for (String project : client.getProjectList(serverDetails)) {
			instanceImportIndex.setProjectState(new ProjectImportState(project));
		}
		byte[] backupData = client.loadGlobalBackup(serverDetails);
		// A null body is treated as a failed call.
		if (backupData == null) {
			throw new ServiceCallException("No global data returned from remote server!");
		}
		try (InputStream stream = new ByteArrayInputStream(backupData)) {
			String workingDirectory = MelnevoWorkingDirectoryOption
					.getWorkingDirectory(rootStorageSystemProvider);
			BackupReader.importBackupData(stream,
					new BackupReadingParameters(rootStorageSystemProvider, specificationLoader,
							workingDirectory, getLogger()).setImportGlobalData(true));
		} catch (IOException | ServiceException | TriggerCompilationException |
				ProjectConfigurationException | SolmeRioException e) {
			// Any import failure is rethrown as a StorageException. The state then stays
			// GLOBAL_IMPORT_STARTED, which fetch-global in the service does not accept.
			throw new StorageException(e);
		}
		setState(EInstanceImportState.GLOBAL_IMPORT_FINISHED);
	}
}
