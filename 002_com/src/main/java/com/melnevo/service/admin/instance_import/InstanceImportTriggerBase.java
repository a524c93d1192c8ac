/*
 * Base for the triggers that do the remote part of an instance import. execute loads the stored
 * credentials from the global instance-import index into serverDetails before calling the
 * subclass's doExecute. Subclasses can therefore use client and serverDetails directly, and remote
 * call failures are turned into StorageException. The state helpers read and write the same
 * progress record that the service uses.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public abstract class InstanceImportTriggerBase extends PrivilegedTriggerBase {

    protected final InstanceImportClient client = new InstanceImportClient();

    protected ServerDetails serverDetails;

    @Override
    public final void execute() throws StorageException {
	// Fails before any subclass work when the credentials were removed between scheduling and
	// execution.
	serverDetails = ((InstanceImportCredentials) openInstanceImportIndex().getCredentials()
		.orElseThrow(() -> new StorageException("Expected credentials to be present at this stage!")))
		.toServerDetails();
	try {
	    doExecute();
	} catch (ServiceCallException e) {
	    throw new StorageException(e);
	}
    }

    protected abstract void doExecute() throws StorageException, ServiceCallException;

    protected void expectState(EInstanceImportState expectedState) throws StorageException {
	// Unlike in the service, a wrong state here is a StorageException, and it is thrown before the
	// subclass changes the state.
	if (currentState() != expectedState) {
	    throw new StorageException("Expected to be in state " + expectedState + ", but was in state "
		    + currentState());
	}
    }

    protected EInstanceImportState currentState() throws StorageException {
	return openInstanceImportIndex().getImportProgress().getState();
    }

    protected void setState(EInstanceImportState to) throws StorageException {
	openInstanceImportIndex().setImportProgress(new InstanceImportProgress(to));
    }

    protected InstanceImportIndex openInstanceImportIndex() throws StorageException {
	return IndexUtils.getGlobalPartition(rootStorageSystem)
		.openIndex("instance-import", InstanceImportIndex.class, null);
    }
}
