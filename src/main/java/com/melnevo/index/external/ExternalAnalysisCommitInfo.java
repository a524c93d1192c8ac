package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Data associated with a single commit of an external analysis. */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase implements Serializable {

	/** Serial id. */
	private static final long serialVersionUID = 1L;

	/** The user who provided the uploaded results. */
	private final String username;

	/** The message provided with the uploaded results. */
	private final String message;

	/** The partition that this upload belongs to. */
	private final String partition;

	/** The key delta of the upload. */
	private final KeyDelta fileDelta;

	/** Whether this is a coverage commit. */
	private final boolean coverage;

	/** Constructor. */
	private ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			KeyDelta fileDelta, boolean coverage) {
		// Every public constructor funnels through here, and the fields cannot change afterwards.
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
		this.coverage = coverage;
	}

	/** Constructor for an upload that is no coverage commit. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			KeyDelta fileDelta) {
		this(commit, username, message, partition, fileDelta, false);
	}

	/**
	 * Copies the given info, replacing its file delta.
	 */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		// Every field except the file delta is copied from other, including its commit.
		this(other.getCommit(), other.username, other.message, other.partition, fileDelta, other.coverage);
	}

	/**
	 * Creates the info from the given session.
	 */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session,
			KeyDelta fileDelta, boolean coverage) {
		// User, message and partition are read from the session once, at construction. Later
		// changes to the session are not reflected.
		this(commit, session.getUsername(), session.getMessage(), session.getPartition(), fileDelta, coverage);
	}

	/** Returns {@link #username}. */
	public String getUsername() {
		return username;
	}

	/** Returns {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** Returns {@link #partition}. */
	public String getPartition() {
		return partition;
	}

	/** Returns {@link #fileDelta}. */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	@Override
	public String toString() {
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition=" + partition
				+ ", fileDelta=" + fileDelta + ", coverage=" + coverage + "]";
	}

}
