package com.melnevo.index.backup;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Set of all parameters that are required to import a backup.
 */
public class BackupReadingParameters {
    /**
     * The storage provider, specification loader, temp directory and logger are fixed at
     * construction. The four flags have defaults and can be changed afterwards.
     */
    private final IStorageSystemProvider storageSystemProvider;
    private final SpecificationLoader specificationLoader;
    private final ILogger logger;

    /**
     * Whether to import all global data (licenses, user accounts, groups, etc.) or not.
     */
    private boolean importGlobalData = false;

    /**
     * Whether to create project configurations for project data contained within the backup or not.
     */
    private boolean createProjects = true;

    /** If set to true, the backup import will skip any validation steps */
    private boolean skipValidation = false;

    /**
     * If set to true, the backup import will repair unknown metrics IDs in results.
     */
    private boolean repairExternalResults = false;

    /**
     * The directory to be used to store temporary data - needs to be writable.
     */
    private final String tempDataStorageDirectory;


    /** Constructor. */
    public BackupReadingParameters(IStorageSystemProvider storageSystemProvider, SpecificationLoader specificationLoader, String tempDataStorageDirectory,
                                   ILogger logger) {
        // Arguments are stored as given, without null checks.
        this.storageSystemProvider = storageSystemProvider;
        this.specificationLoader = specificationLoader;
        this.tempDataStorageDirectory = tempDataStorageDirectory;
        this.logger = logger;
    }

    /**
     * The directory must be writable, but nothing here checks that.
     */
    public String getTempDataStorageDirectory() {
        return tempDataStorageDirectory;
    }

    /**
     * Defaults: global data is not imported, projects are created, validation runs and external
     * results are not repaired.
     */
    public boolean isImportGlobalData() {
        return importGlobalData;
    }

    /**
     * Setters return this so calls can be chained, for example
     * setImportGlobalData(true).setSkipValidation(true).
     */
    public BackupReadingParameters setImportGlobalData(boolean importGlobalData) {
        this.importGlobalData = importGlobalData;
        return this;
    }

    public boolean isCreateProjects() {
        return createProjects;
    }

    public BackupReadingParameters setCreateProjects(boolean createProjects) {
        this.createProjects = createProjects;
        return this;
    }

    public IStorageSystemProvider getStorageSystemProvider() {
        return storageSystemProvider;
    }

    public SpecificationLoader getSpecificationLoader() {
        return specificationLoader;
    }

    public ILogger getLogger() {
        return logger;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    public BackupReadingParameters setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
        return this;
    }

    public BackupReadingParameters setRepairExternalResults(boolean repairExternalResults) {
        this.repairExternalResults = repairExternalResults;
        return this;
    }

    public boolean isRepairExternalResults() {
        return repairExternalResults;
    }

}
