package org.solmerio.engine.index.shared;

/** Entry of the repository log: one commit with its revision, author, message and change counts. */
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The revision in the repository (e.g. a SHA1 or revision number). */
	private final String revision;

	/** The commit message. */
	private String message;

	/** The author of the commit. */
	private String author;

	/** The number of added files. */
	private final int numAddedFiles;

	/** The number of changed files. */
	private final int numChangedFiles;

	/** The number of deleted files. */
	private final int numDeletedFiles;

	/** The identifier of the repository the commit stems from. */
	private final String repositoryIdentifier;

	/** Constructor. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier) {
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Sets the commit message. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the number of added files. */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/** Returns the number of changed files. */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/** Returns the number of deleted files. */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/** Returns the repository identifier. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getCommit() + " " + revision + " " + author + ": " + message;
	}
}
