/*
 * Stores whole architecture uploads per commit and also keeps one serialized list of every known
 * architecture path under a fixed key. Each setCommitInfo call rebuilds that list from its stored
 * value plus the commit's uploaded paths, minus its deleted ones. Because the index is branched,
 * readers such as the upload persister see the list as it was at the commit their store view
 * points to.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index storing uploads of whole architectures.
 */
@AIndex(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo> {

	/** Index name */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** A key to store the list of known architecture paths */
	private static final String ARCHITECTURES_PATH_KEY = "#-#architectures#-#";

	/** Constructor */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setCommitInfo(ArchitectureUploadInfo architectureUploadInfo) throws StorageException {
		super.setCommitInfo(architectureUploadInfo);

		// For example, stored {a, b} with upload c and deletion b gives {a, c}. The removal runs
		// after the addition, so a path that is both uploaded and deleted in one commit ends up
		// absent.
		Set<String> newExistingArchitectures = new HashSet<>(getAllArchitecturePaths());
		newExistingArchitectures.addAll(architectureUploadInfo.getUniformPaths());
		newExistingArchitectures.removeAll(architectureUploadInfo.getDeletedArchitectures());
		// The set becomes an ArrayList before serializing, so the stored order is whatever the
		// HashSet gives.
		store.putWithString(ARCHITECTURES_PATH_KEY, StorageUtils.serialize(new ArrayList<>(newExistingArchitectures)));
	}

	/** Returns all architecture paths that were uploaded before */
	public List<String> getAllArchitecturePaths() throws StorageException {
		ArrayList<String> paths = StorageUtils.deserializeStringList(store.getWithString(ARCHITECTURES_PATH_KEY));
		// A null result from deserialization is turned into an empty list, so callers never have
		// to check for null.
		return CollectionUtils.emptyIfNull(paths);
	}

}
