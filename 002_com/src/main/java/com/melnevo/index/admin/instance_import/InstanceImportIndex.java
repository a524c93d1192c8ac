package com.melnevo.index.admin.instance_import;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The index for the instance import.
 */
public class InstanceImportIndex extends IndexBase {

    /** The name of this index in the store. */
    public static final String INDEX_NAME = "instance-import";

    /** The key of the credentials object in this index. */
    private static final String CREDENTIALS_KEY = InstanceImportCredentials.class.getSimpleName();

    /** The key of the import progress object in this index. */
    private static final String IMPORT_PROGRESS_KEY = InstanceImportProgress.class.getSimpleName();

    /** The key prefix for projects in this index. */
    private static final String PROJECT_KEY_PREFIX = "project:";

    /** Constructor. */
    public InstanceImportIndex(IStore store) {
        // The store is shared by credentials, progress and project states, which are told apart
        // only by key.
        super(store);
    }

    /**
     * Get the {@link InstanceImportCredentials}, if they are set.
     */
    public Optional<InstanceImportCredentials> getCredentials() throws StorageException {
        // A missing entry yields an empty Optional rather than null.
        return Optional.ofNullable(
                StorageUtils.deserialize(store.getWithString(CREDENTIALS_KEY)));
    }

    /**
     * Set the {@link InstanceImportCredentials}.
     */
    public void setCredentials(InstanceImportCredentials credentials) throws StorageException {
        store.putWithString(CREDENTIALS_KEY, StorageUtils.serialize(credentials));
    }

    /**
     * Clear the credentials, i.e. remove them from the store.
     */
    public void clearCredentials() throws StorageException {
        store.removeWithString(CREDENTIALS_KEY);
    }

    /**
     * Get the {@link InstanceImportProgress}.
     */
    public InstanceImportProgress getImportProgress() throws StorageException {
        InstanceImportProgress progress =
                StorageUtils.<InstanceImportProgress>deserialize(store.getWithString(IMPORT_PROGRESS_KEY));
        // Nothing stored means no import was ever configured, so callers always receive a non-null
        // progress.
        if (progress == null) {
            return new InstanceImportProgress(EInstanceImportState.UNCONFIGURED);
        }
        return progress;
    }

    /**
     * Set the {@link InstanceImportProgress}.
     */
    public void setImportProgress(InstanceImportProgress progress) throws StorageException {
        store.putWithString(IMPORT_PROGRESS_KEY, StorageUtils.serialize(progress));
    }

    /**
     * Get all {@link ProjectImportState}s contained in the store
     */
    public List<ProjectImportState> getProjectStates() throws StorageException {
        ArrayList<byte[]> values = new ArrayList<byte[]>();
        // Only keys with the "project:" prefix are scanned, so the credentials and progress
        // entries never appear in the result. Values are gathered during the scan and deserialized
        // afterwards.
        store.scan(PROJECT_KEY_PREFIX, (key, value) -> values.add(value));

        return CollectionUtils.mapWithException(values, value -> StorageUtils.<ProjectImportState>deserialize(value));
    }

    /** Set the {@link ProjectImportState} in the store. */
    public void setProjectState(ProjectImportState state) throws StorageException {
        // One entry per project name, so storing a state for the same project again overwrites it.
        store.putWithString(PROJECT_KEY_PREFIX + state.getProject(), StorageUtils.serialize(state));
    }

    /** Clear the index. */
    public void clearIndex() throws StorageException {
        // The empty prefix matches every key, so credentials, progress and all project states are
        // removed.
        store.removeByPrefix(new byte[0]);
    }
}
