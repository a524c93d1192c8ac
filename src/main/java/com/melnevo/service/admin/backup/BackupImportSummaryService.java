/*
 * Returns a stored backup import summary, looked up by the request target, which is the timestamp
 * key that the import service writes and puts into its redirect.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupImportSummary;
import com.melnevo.index.backup.BackupImportSummaryIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Returns a summary of a backup import.
 */
@ASolmeRioService(id = "backup-summary", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides access to backup summaries.")
public class BackupImportSummaryService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		BackupImportSummaryIndex backupImportSummaryIndex = openGlobalIndex(BackupImportSummaryIndex.class, null);
		// The key is the request target as given, so it must match the timestamp string exactly.
		BackupImportSummary summary = backupImportSummaryIndex.getValue(query.getTarget());
		if (summary == null) {
			// An unknown or missing key is reported as a bad request instead of serializing null.
			throw new BadRequestException("No summary found for key: " + query.getTarget());
		}
		// Serializes the summary in the format the query asks for.
		return serializeObjectToHttp(summary, query);
	}

}
