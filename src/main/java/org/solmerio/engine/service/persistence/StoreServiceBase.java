package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class of the administrative services working on all stores of the
 * project's storage system, or of the global one if called globally. The
 * result is the plain text report the service writes.
 */
public abstract class StoreServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();

		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		if (storageSystem == null) {
			storageSystem = getGlobalStorageSystem();
		}
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		processStorageSystem(storageSystem, query, writer);
		writer.flush();
		return new HttpResult(EMimeType.PLAIN, report.toString());
	}

	/** Works on the stores of the storage system and writes the report to the writer. */
	protected abstract void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query,
			PrintWriter writer) throws StorageException;
}
