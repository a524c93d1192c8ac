package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;
import com.melnevo.index.reviews.crucible.data.Repository;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index for reviews in Crucible
 */
@AIndex(name = ExternalReviewIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ExternalReviewIndex extends CommitAssociatedExternalUploadIndexBase<ReviewUpload> {
	/** Key for storing the repository mapping. */
	public static final String REPOSITORY_MAPPING_KEY = "#-#repository-mapping#-#";

	/** Index name */
	public static final String INDEX_NAME = "external-review-index";

	/**
	 * @param store
	 *            Store to be associated with the index
	 */
	public ExternalReviewIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the current set of reviews
	 */
	public void setCurrentReviewUpload(ReviewUpload reviewUpload) throws StorageException {
		// This key must match the one read in getCurrentReviewUpload. Each call replaces the
		// previous upload.
		store.putWithString("#-#commit#-#", StorageUtils.serialize(reviewUpload));
	}

	/**
	 * Sets the mapping of RepositoryIDs to Repository Objects
	 */
	public void setRepositoryMapping(HashMap<String, Repository> repositoryMapping) throws StorageException {
		// The mapping is stored as a HashMap because getRepositoryMapping casts the deserialized
		// value back to HashMap.
		store.putWithString(REPOSITORY_MAPPING_KEY, StorageUtils.serialize(repositoryMapping));
	}

	/**
	 * Returns the current review upload.
	 */
	public ReviewUpload getCurrentReviewUpload() throws StorageException {
		// Reads the same key written by setCurrentReviewUpload. CrucibleSynchronizer treats a null
		// result as "no upload yet".
		return (ReviewUpload) StorageUtils.deserialize(store.getWithString("#-#commit#-#"));
	}

	/**
	 * Returns the mapping of Repository IDs to Repositories
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Repository> getRepositoryMapping() throws StorageException {
		return (HashMap<String, Repository>) StorageUtils.deserialize(store.getWithString(REPOSITORY_MAPPING_KEY));
	}

}
