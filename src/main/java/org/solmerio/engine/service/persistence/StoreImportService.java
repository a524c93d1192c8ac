/*
 * Loads each store named in the storage system's schema from a gzip-compressed file of the same
 * name in the target directory, writing one report line per store. StoreServiceBase checks for GET
 * and administrative access, picks the project or global storage system, and returns the report as
 * plain text.
 */
package org.solmerio.engine.service.persistence;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Imports the stores written by the {@link StoreExportService} from the
 * directory given after the slash into the project's (or the global) stores.
 * Registered under {@code store-import} (found by the service scan).
 */
@ASolmeRioService(id = "store-import", scopes = { ESolmeRioServiceScope.GLOBAL, ESolmeRioServiceScope.PROJECT })
public class StoreImportService extends StoreServiceBase {

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query,
			PrintWriter writer) throws StorageException {
		// The query target is taken as a file system path; a relative one resolves against the
		// server's working directory.
		File dir = new File(query.getTarget());
		writer.println("Importing from " + dir.getAbsolutePath());
		for (String storeName : storageSystem.getSchema().getEntryNames()) {
			File file = new File(dir, storeName);
			// A store with no regular file of its name is reported and skipped, so a partial
			// export imports what exists.
			if (!file.isFile()) {
				writer.println("No export for " + storeName);
				continue;
			}
			try (DataInputStream in = new DataInputStream(
					new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))))) {
				StorageUtils.importStore(storageSystem.openStore(storeName), in);
				writer.println("Imported " + storeName);
			} catch (IOException e) {
				e.printStackTrace(writer);
			}
		}
	}
}
