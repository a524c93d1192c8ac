/*
 * Serves the list of all test partitions of the project's default branch, serialized in the format
 * the query asks for.
 */
package com.melnevo.service.testgap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service returning a list of the available test partitions of the default branch.
 */
@ASolmeRioService(id = TestGapPartitionsService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list with available test partitions to use.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns a list of " +
		"available test partitions to use for a given project.")
public class TestGapPartitionsService extends TestGapServiceBase {
	/** Name of the service */
	public static final String SERVICE_NAME = "test-partitions";

	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws StorageException {
		// The baseline, end commit, path and partition parameters play no part here; the result
		// comes from getAllPartitions on the default branch name, and the query is used only for
		// serialization.
		return serializeObjectToHttp(getAllPartitions(getDefaultBranchName()), query);
	}
}
