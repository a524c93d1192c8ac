package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Serializable class of session info, has to be updated if the schema of this
 * object changes.
 */
public class ExternalAnalysisSessionInfo implements Serializable {

	/** ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The session ID. */
	private final String sessionId;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The username. */
	private final String username;

	/** The message. */
	private final String message;

	/** The partition. */
	private final String partition;

	/** Whether the session is open. */
	private boolean open = true;

	/**
	 * Determines whether uploads for this internal upload should be based on
	 * the last commit in this partition, or the last commit in this commit's
	 * branch.
	 */
	private final boolean moveUploadToLastCommit;

	/** Creates a new session info with given ID and commit. */
	public ExternalAnalysisSessionInfo(String sessionId, CommitDescriptor commit, String username, String message,
			String partition, boolean moveToLastCommit) throws StorageException {
		this.sessionId = sessionId;
		this.commit = commit;
		this.username = username;
		this.message = message;
		// Validation happens before the partition is assigned. An invalid name throws
		// StorageException, and no session info is created.
		ExternalAnalysisPartitionIndex.validatePartitionName(partition);
		this.partition = partition;
		moveUploadToLastCommit = moveToLastCommit;
	}

	/**
	 * Returns the session ID.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the artificial commit associated to this session.
	 */
	public CommitDescriptor getArtificialCommit() {
		return commit;
	}

	/**
	 * Returns the user associated with this commit.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the commit message associated with this commit.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the partition associated with this commit.
	 */
	public String getPartition() {
		return partition;
	}

	/**
	 * Returns true if this session is open, it has not yet been committed.
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Marks this session as committed.
	 */
	public void setCommitted() {
		// This is one-way: open starts as true, and no method sets it back.
		open = false;
	}

	/**
	 * Whether the upload for this commit should be moved to the last commit in
	 * this partition or the branch (or HEAD).
	 */
	public boolean shouldMoveUploadToLastCommit() {
		return moveUploadToLastCommit;
	}

	@Override
	public String toString() {
		// Neither the open flag nor moveUploadToLastCommit appears in this text.
		return "ExternalAnalysisSessionInfo [sessionId=" + sessionId + ", commit=" + commit + ", username=" + username
				+ ", message=" + message + ", partition=" + partition + "]";
	}
}
