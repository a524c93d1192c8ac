/*
 * Mirrors the stored pre-V48 commit record, so MigrateV48ExternalAnalysisResult can deserialize
 * old bytes into it after renaming their class. The commit is kept as a MigrateV42CommitDescriptor
 * through the base class, and both public constructors funnel into the private one.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;

/**
 * Old form of ExternalAnalysisCommitInfo, used to read stored data during migration.
 */
public class UnmigratedV48ExternalAnalysisCommitInfo extends MigrateV42CommitAssociatedObjectBase
		implements Serializable {

	/** Class uid for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so the migrator in this package reads these values directly after
	 * deserialization.
	 */
	String username;
	String message;
	String partition;
	KeyDelta fileDelta;
	boolean coverage;

	private UnmigratedV48ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit, String username, String message,
			String partition, KeyDelta fileDelta, boolean coverage) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
		this.coverage = coverage;
	}

	/**
	 * Copy Constructor
	 */
	public UnmigratedV48ExternalAnalysisCommitInfo(UnmigratedV48ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		// Copies every field from other except the file delta, which is replaced by the given one.
		this(other.commit, other.username, other.message, other.partition, fileDelta, other.coverage);
	}

	/**
	 * Constructor
	 */
	public UnmigratedV48ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit, ExternalAnalysisSessionInfo session,
			KeyDelta fileDelta, boolean coverage) {
		// Username, message and partition come from the session; the commit, file delta and
		// coverage flag are passed through as given.
		this(commit, session.getUsername(), session.getMessage(), session.getPartition(), fileDelta, coverage);
	}

}
