package com.melnevo.index.admin.instance_import;

/**
 * Overall import progress, stored inside InstanceImportProgress. InstanceImportIndex reports
 * UNCONFIGURED when no progress has ever been stored.
 */
public enum EInstanceImportState {
	/** No connection details available. */
	UNCONFIGURED,
	/** Connection details exist but import has not been started. */
	CREDENTIALS_PRESENT,
	/** Import was initiated but not started. */
	GLOBAL_IMPORT_SCHEDULED,
	/** Import is started and project list is being imported. */
	GLOBAL_IMPORT_STARTED,
	/** Import is finished (or an error has occurred). Project list exists. Awaiting project selection. */
	GLOBAL_IMPORT_FINISHED,
	/** Import of at least one project was initiated but not started. */
	PROJECT_IMPORT_SCHEDULED,
	/** Import is started and awaiting results. */
	PROJECT_IMPORT_STARTED,
	/** Import is finished or at least one error has occurred. Awaiting project selection. */
	PROJECT_IMPORT_FINISHED
}
