package org.solmerio.engine.index.shared;

/** Records that a file (uniform path) was changed in a commit, and whether it was deleted. */
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Whether the file was deleted in the commit. */
	private final boolean deleted;

	/** Constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file was deleted. */
	public boolean isDeleted() {
		return deleted;
	}
}
