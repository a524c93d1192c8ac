package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Reports per store of the project (or the global storage) the number of
 * entries and the sizes of keys and values, as CSV. Registered under
 * {@code store-size} (found by the service scan).
 */
@ASolmeRioService(id = "store-size", scopes = { ESolmeRioServiceScope.GLOBAL, ESolmeRioServiceScope.PROJECT })
public class StoreStatisticsService extends StoreServiceBase {

	/** The separator of the CSV columns. */
	private static final String SEPARATOR = ";";

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query,
			PrintWriter writer) throws StorageException {
		writer.println("store" + SEPARATOR + "entries" + SEPARATOR + "size" + SEPARATOR + "key size" + SEPARATOR
				+ "value size" + SEPARATOR + "average key size" + SEPARATOR + "average value size");
		for (String storeName : storageSystem.getSchema().getEntryNames()) {
			StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
			storageSystem.openStore(storeName).scan(new byte[0], callback);
			writer.println(storeName + SEPARATOR + callback.toCsvString(SEPARATOR));
		}
	}
}
