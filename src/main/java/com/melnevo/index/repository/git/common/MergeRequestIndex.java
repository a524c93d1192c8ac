package com.melnevo.index.repository.git.common;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of the open merge (pull) requests of a project: each request is associated with its current head revision,
 * under which its information is found.
 */
@AIndex(name = MergeRequestIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "merge-requests";

	/** Prefix of the keys that map a request id to its head revision. */
	private static final String ID_PREFIX = "id:";

	/** Prefix of the keys that map a head revision to the request's information. */
	private static final String REVISION_PREFIX = "revision:";

	/** Constructor. */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/** Returns the information of the merge request whose head is the given revision. */
	public Optional<MergeRequestInfo> getMergeRequestInfo(String revision) throws StorageException {
		byte[] value = store.getWithString(REVISION_PREFIX + revision);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of((MergeRequestInfo) StorageUtils.deserialize(value));
	}

	/** Associates the merge request with the given id with the given head revision and target branch. */
	public void reassociateMergeRequest(long id, String headRevision, String targetBranch) throws StorageException {
		removeMergeRequest(id);
		store.putWithString(ID_PREFIX + id, StorageUtils.serialize(headRevision));
		store.putWithString(REVISION_PREFIX + headRevision,
				StorageUtils.serialize(new MergeRequestInfo(id, headRevision, targetBranch)));
	}

	/** Removes the merge request with the given id, if it is known. */
	public void removeMergeRequest(long id) throws StorageException {
		byte[] revision = store.getWithString(ID_PREFIX + id);
		if (revision != null) {
			store.removeWithString(REVISION_PREFIX + StorageUtils.deserialize(revision));
			store.removeWithString(ID_PREFIX + id);
		}
	}

	/** The information on a merge request. */
	public static class MergeRequestInfo implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The id of the request. */
		private final long id;

		/** The head revision of the request. */
		private final String headRevision;

		/** The branch the request is to be merged into. */
		private final String targetBranch;

		/** Constructor. */
		public MergeRequestInfo(long id, String headRevision, String targetBranch) {
			this.id = id;
			this.headRevision = headRevision;
			this.targetBranch = targetBranch;
		}

		/** Returns the id of the request. */
		public long getId() {
			return id;
		}

		/** Returns the head revision. */
		public String getHeadRevision() {
			return headRevision;
		}

		/** Returns the branch the request is to be merged into. */
		public String getTargetBranch() {
			return targetBranch;
		}
	}
}
