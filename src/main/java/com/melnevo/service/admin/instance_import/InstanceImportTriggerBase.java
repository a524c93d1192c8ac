package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for trigger for the instance import. First,
 * {@link GlobalDataImportTrigger} is run, then {@link ProjectDataImportTrigger}.
 */
public abstract class InstanceImportTriggerBase extends PrivilegedTriggerBase {

	/** The client that retrieves the data from the source instance. */
	protected final InstanceImportClient client = new InstanceImportClient();

	/** The instance of the source server. */
	protected ServerDetails serverDetails;

	@Override
	public final void execute() throws StorageException {
		// Fails before any work if the credentials were removed after scheduling, for example by
		// disconnect.
		InstanceCredentials credentials = openInstanceImportIndex().getCredentials().orElseThrow(
				() -> new StorageException("Expected credentials to be present at this stage!"));
		// Set anew on each run, so subclasses can rely on it only inside doExecute.
		serverDetails = credentials.toServerDetails();
		try {
			doExecute();
		} catch (ServiceCallException e) {
			// Remote failures are wrapped, since execute declares only StorageException.
			throw new StorageException(e);
		}
	}

	/**
	 * Does the actual import. Runs with serverDetails already set from the stored credentials.
	 */
	protected abstract void doExecute() throws StorageException, ServiceCallException;

	/**
	 * Throws a StorageException if the current state is not the expected one,
	 * when executing the trigger. This makes sure the expected order of things is
	 * followed.
	 */
	protected void expectState(EInstanceImportState expectedState) throws StorageException {
		// Unlike the service's check, this one accepts exactly one state and signals a mismatch
		// with StorageException.
		if (currentState() != expectedState) {
			throw new StorageException("Expected to be in state " +
					expectedState + ", but was in state " + currentState());
		}
	}

	/** The current state of the import process. */
	protected EInstanceImportState currentState() throws StorageException {
		return openInstanceImportIndex().getImportProgress().getState();
	}

	/** Sets the given state. */
	protected void setState(EInstanceImportState to) throws StorageException {
		openInstanceImportIndex().setImportProgress(new InstanceImportProgress(to));
	}

	protected InstanceImportIndex openInstanceImportIndex() throws StorageException {
		// Opens a new handle on the global instance import index with every call, so the service
		// and the triggers share the same stored state.
		return IndexUtils.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(
				InstanceImportIndex.class, null);
	}

	/** Triggers are run with priority-fully-isolated concurrency during import. */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
