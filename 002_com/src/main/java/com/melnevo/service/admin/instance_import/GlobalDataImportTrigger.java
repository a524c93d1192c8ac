/*
 * Runs the global step of an instance import as a queued trigger. It moves the shared progress
 * from scheduled to started and records every project the source instance reports. It then
 * downloads the source's global backup into memory, imports it with global data enabled, and marks
 * the step finished.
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

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class GlobalDataImportTrigger extends InstanceImportTriggerBase {

    @Override
    public void doExecute() throws StorageException, ServiceCallException {
	expectState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
	setState(EInstanceImportState.GLOBAL_IMPORT_STARTED);

	InstanceImportIndex instanceImportIndex = openInstanceImportIndex();

	for (String project : client.getProjectList(serverDetails)) {
	    // Each project starts with a fresh import state, which the service's projects target later
	    // returns.
	    instanceImportIndex.setProjectState(new ProjectImportState(project));
	}
	byte[] backupData = client.loadGlobalBackup(serverDetails);

	try (InputStream stream = new ByteArrayInputStream(backupData)) {
	    BackupReader.importBackupData(stream,
		    new BackupReadingParameters(rootStorageSystem, specificationLoader, getLogger())
			    .setImportGlobalData(true));
	} catch (IOException | ServiceException | TriggerCompilationException | ProjectConfigurationException e) {
	    // On failure the state stays GLOBAL_IMPORT_STARTED, so the finished state is reached only
	    // after a complete import.
	    throw new StorageException(e);
	}
	setState(EInstanceImportState.GLOBAL_IMPORT_FINISHED);
    }
}
