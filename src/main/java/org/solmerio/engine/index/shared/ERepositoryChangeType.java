package org.solmerio.engine.index.shared;

/** The kinds of changes a file can undergo in a repository. */
public enum ERepositoryChangeType {

	/** The file was added. */
	ADD,

	/** The file was edited. */
	EDIT,

	/** The file was deleted. */
	DELETE,

	/** The origin (copy or move source) of the file changed. */
	ORIGIN_CHANGE
}
