/*
 * Saves all stores to, or restores them from, a directory of gzip files laid out as
 * directory/partition/store, one file per store in the partition's schema. GET exports the global
 * partition and every project named in the project index. POST also takes partitions that exist
 * only in the snapshot, restores a project's meta store before opening its storage system, and
 * replaces each store's content with its file. Stores without a file are cleared only when their
 * whole partition is missing from an existing snapshot directory.
 */
package org.solmerio.engine.service.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Debug service for returning to a clean slate: GET writes a snapshot of all
 * stores (global partition and projects) into the directory following the
 * slash, POST restores all stores from such a snapshot. Registered under
 * {@code debug-storage-snapshot/} (found by the service scan).
 */
@ASolmeRioService(id = "debug-storage-snapshot/", scopes = { ESolmeRioServiceScope.GLOBAL })
public class CleanSlateService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method and permission checks run before the file system or any store is touched.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		getPermissions().checkAccessAdministrativeServices();
		File snapshotDirectory = new File(query.getTarget());
		try {
			List<String> partitions = getPartitions();
			// This is null when the directory does not exist. On POST this adds no snapshot-only
			// partitions and clears no store that lacks a file.
			String[] snapshotPartitions = snapshotDirectory.list();
			// For example, a snapshot holding folder p for a project deleted since then adds p
			// here, so its stores are restored as well.
			if (query.getMethod() == EHttpMethod.POST && snapshotPartitions != null) {
				for (String snapshotPartition : snapshotPartitions) {
					if (!partitions.contains(snapshotPartition)
							&& new File(snapshotDirectory, snapshotPartition).isDirectory()) {
						partitions.add(snapshotPartition);
					}
				}
			}
			for (String partition : partitions) {
				SchemaAwareStorageSystem storageSystem;
				if (IndexUtils.GLOBAL_PARTITION.equals(partition)) {
					storageSystem = getGlobalStorageSystem();
				} else {
					// the schema of a project deleted since the snapshot comes back with its meta store
					File metaFile = new File(new File(snapshotDirectory, partition), MetaIndex.INDEX_NAME);
					// This must come before the project storage system is opened, so that the
					// restored meta store is in place first.
					if (query.getMethod() == EHttpMethod.POST && metaFile.isFile()) {
						IStore metaStore = getServiceInfo().getRootStorageSystemProvider().openStorageSystem(partition)
								.openStore(MetaIndex.INDEX_NAME);
						StorageUtils.clearStore(metaStore);
						readSnapshot(metaStore, metaFile);
					}
					storageSystem = getProjectStorageSystem(partition);
				}
				File partitionDirectory = new File(snapshotDirectory, partition);
				// This is read before the directory is created on the next line, which happens
				// even on POST. Otherwise it would always be true.
				boolean partitionInSnapshot = partitionDirectory.isDirectory();
				FileSystemUtils.ensureDirectoryExists(partitionDirectory);
				for (String storeName : storageSystem.getSchema().getEntryNames()) {
					File file = new File(partitionDirectory, storeName);
					IStore store = storageSystem.openStore(storeName);
					if (query.getMethod() == EHttpMethod.GET) {
						writeSnapshot(store, file);
					} else if (file.isFile()) {
						StorageUtils.clearStore(store);
						readSnapshot(store, file);
					} else if (!partitionInSnapshot && snapshotPartitions != null) {
						StorageUtils.clearStore(store);
					}
				}
			}
		} catch (IOException e) {
			// Stores handled before the failure keep their changed content.
			throw new InternalServiceException("Storage snapshot failed: " + e.getMessage(), e);
		}
		return SUCCESS;
	}

	/** Returns the global partition and the partitions of all projects. */
	private List<String> getPartitions() throws StorageException {
		// The global partition comes first, followed by the project keys.
		List<String> partitions = new ArrayList<>();
		partitions.add(IndexUtils.GLOBAL_PARTITION);
		partitions.addAll(openGlobalIndex(ProjectIndex.class, null).getAllKeys());
		return partitions;
	}

	/** Writes the entries of the store to the file. */
	private static void writeSnapshot(IStore store, File file) throws IOException, StorageException {
		// Closing the stream through try-with-resources writes the gzip trailer, without which
		// readSnapshot fails on the file.
		try (DataOutputStream out = new DataOutputStream(
				new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))))) {
			StorageUtils.exportStore(store, out);
		}
	}

	/** Reads the entries of the store from the file. */
	private static void readSnapshot(IStore store, File file) throws IOException, StorageException {
		// The file is expected in the format written by writeSnapshot: a gzip stream of the
		// exported store.
		try (DataInputStream in = new DataInputStream(
				new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))))) {
			StorageUtils.importStore(store, in);
		}
	}
}
