/*
 * Writes every store named in a storage system's schema to its own gzip-compressed file inside a
 * directory taken from the query, and reports progress as plain-text lines on the response writer.
 * For each store name it creates a file of that name in the directory and layers buffering, gzip
 * compression and a DataOutputStream over it. StorageUtils.exportStore does the serialization and
 * returns the number of entries written. An IOException is caught and its stack trace printed into
 * the response, while a StorageException propagates to the caller.
 */
package org.solmerio.engine.service.persistence;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Exports all stores of a project or global scope and dumps them into a
 * directory.
 */
@ASolmeRioService(id = "store-export", scopes = { ESolmeRioServiceScope.PROJECT,
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Performs a full backup of all stores in the given project or "
		+ "the global store (if no project was given).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on backup performed. "
		+ "The parameter (after the slash) must be a path of a writable "
		+ "directory into which the backups should be placed.")
public class StoreExportService extends StoreServiceBase {

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem,
			HttpQuery query, PrintWriter writer) throws StorageException {
		// The text after the slash is used as the directory path; a relative path resolves against
		// the working directory of the process.
		File dir = new File(query.getTarget());

		try {
			FileSystemUtils.ensureDirectoryExists(dir);

			writer.println("Exporting into " + dir.getAbsolutePath());

			// Each store gets one file named after the store, and FileOutputStream truncates any
			// existing file of that name.
			for (String storeName : storageSystem.getSchema().getEntryNames()) {
				// Declared outside the try block so that the finally block can reach whatever
				// stream was built.
				DataOutputStream out = null;
				try {
					// Writes go through the data stream, then gzip, then the buffer, then the
					// file, so closing the outermost stream also writes the gzip trailer.
					out = new DataOutputStream(
							new GZIPOutputStream(new BufferedOutputStream(
									new FileOutputStream(new File(dir,
											storeName)))));

					int numEntries = StorageUtils.exportStore(
							storageSystem.openStore(storeName), out);

					writer.println("Wrote " + numEntries + " entries for "
							+ storeName);

				} finally {
					// Closing here completes each compressed file before the next store is opened;
					// without it the gzip data would be left unterminated.
					FileSystemUtils.close(out);
				}
			}
		} catch (IOException e) {
			// An IOException from creating the directory or from any store stops the remaining
			// stores; files already written stay on disk.
			e.printStackTrace(writer);
		}
	}
}
