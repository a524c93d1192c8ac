package com.melnevo.index.external;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the (branched) indexes of external uploads: besides the uploaded data, each commit of the index
 * holds the information on the upload that created it.
 */
public abstract class ExternalUploadIndexBase<T extends Serializable> extends IndexBase implements IProjectIndex {

	/** Key of the commit information. */
	private static final String COMMIT_INFO_KEY = "#-#commit#-#";

	/** Constructor. */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns the information on the upload of the current commit, or null if there is none. */
	@SuppressWarnings("unchecked")
	public T getCommitInfo() throws StorageException {
		byte[] value = store.getWithString(COMMIT_INFO_KEY);
		if (value == null) {
			return null;
		}
		return (T) StorageUtils.deserialize(value);
	}

	/** Sets the information on the upload of the current commit. */
	public void setCommitInfo(T commitInfo) throws StorageException {
		store.putWithString(COMMIT_INFO_KEY, StorageUtils.serialize(commitInfo));
	}
}
