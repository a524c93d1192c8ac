/*
 * Persists the instance import's data in a compressed global index. The data is the credentials,
 * the overall import progress, and one state record per project, each stored as a serialized value
 * under a string key. Credentials and progress each use a single fixed key. Project records share
 * a common prefix, so they can be listed by a prefix scan or overwritten per project.
 */
package com.melnevo.index.admin.instance_import;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

@AIndex(name = InstanceImportIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class InstanceImportIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "instance-import";

	/**
	 * These keys come from the class simple names, so neither starts with the project prefix and
	 * neither is picked up by the project scan.
	 */
	private static final String CREDENTIALS_KEY = InstanceCredentials.class.getSimpleName();
	private static final String IMPORT_PROGRESS_KEY = InstanceImportProgress.class.getSimpleName();
	private static final String PROJECT_KEY_PREFIX = "project:";

	/** Constructor. */
	public InstanceImportIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link InstanceCredentials}. */
	public Optional<InstanceCredentials> getCredentials() throws StorageException {
		// The result is empty when the stored lookup deserializes to null, so callers must not
		// assume credentials were saved.
		return Optional.ofNullable(
				StorageUtils.deserialize(store.getWithString(CREDENTIALS_KEY)));
	}

	/** Sets the {@link InstanceCredentials}. */
	public void setCredentials(InstanceCredentials credentials) throws StorageException {
		store.putWithString(CREDENTIALS_KEY, StorageUtils.serialize(credentials));
	}

	/** Clears the {@link InstanceCredentials}. */
	public void clearCredentials() throws StorageException {
		store.removeWithString(CREDENTIALS_KEY);
	}

	/** Returns the import status. */
	public InstanceImportProgress getImportProgress() throws StorageException {
		InstanceImportProgress importProgress = StorageUtils.deserialize(store.getWithString(IMPORT_PROGRESS_KEY));
		// With no stored progress, a fresh UNCONFIGURED progress with an empty message is returned
		// but not written, so the index stays unchanged until setImportProgress is called.
		if (importProgress == null) {
			return new InstanceImportProgress(EInstanceImportState.UNCONFIGURED);
		}
		return importProgress;
	}

	/** Sets the import status. */
	public void setImportProgress(InstanceImportProgress importProgress) throws StorageException {
		store.putWithString(IMPORT_PROGRESS_KEY, StorageUtils.serialize(importProgress));
	}

	/** Returns the list of project states. */
	public List<ProjectImportState> getProjectStates() throws StorageException {
		List<byte[]> projectStates = new ArrayList<>();
		// Raw values are collected first and deserialized afterwards, so the scan callback itself
		// throws nothing. Result order follows the store's scan order.
		store.scan(PROJECT_KEY_PREFIX, (key, value) -> projectStates.add(value));
		return CollectionUtils.mapWithException(projectStates, StorageUtils::deserialize);
	}

	/** Sets the state of the project with the given name. */
	public void setProjectState(ProjectImportState projectImportState) throws StorageException {
		// Keyed by project name, so a later call for the same project writes to the same key as
		// the earlier one.
		store.putWithString(PROJECT_KEY_PREFIX + projectImportState.getProject(),
				StorageUtils.serialize(projectImportState));
	}

	/** Clears the entire index. */
	public void clearIndex() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}
}
