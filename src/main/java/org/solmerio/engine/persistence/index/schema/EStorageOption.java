package org.solmerio.engine.persistence.index.schema;

/** Options of how an index is stored. */
public enum EStorageOption {

	/** Values are compressed (LZ4). */
	COMPRESSED,

	/** The index is versioned by commits on branches; reads see the state of a commit. */
	BRANCHED,

	/** The index keeps the history of each key by timestamp (without branches). */
	HISTORIZED,

	/** The index is not rolled back when a project is rolled back. */
	NO_ROLLBACK,

	/** The index is kept (backed up) when a project is reanalyzed. */
	BACKUP,

	/** The index holds its data per commit itself, so it is neither branched nor historized. */
	COMMIT_ISOLATED
}
