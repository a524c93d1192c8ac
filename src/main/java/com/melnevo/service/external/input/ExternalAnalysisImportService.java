package com.melnevo.service.external.input;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Imports the results of an external analysis (findings, metrics, coverage, ...) as the Java service client
 * uploads them: a session is opened (GET), the {@link ExternalAnalysisImportInfos} are added (PUT, XML) and the
 * session is committed (POST).
 */
@ASolmeRioService(id = "external-analysis", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing the results of an external analysis uploaded by the service client.")
public class ExternalAnalysisImportService extends SessionBasedExternalResultsImportServiceBase {

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException, StorageException {
		return parseObjectFromHttpWithNullCheck(query, ExternalAnalysisImportInfos.class);
	}
}
