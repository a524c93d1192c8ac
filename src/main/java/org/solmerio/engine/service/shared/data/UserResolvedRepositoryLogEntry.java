package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Log entry with user resolution information.
 */
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	/** Version ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The resolved author. */
	private final User resolvedAuthor;

	/** Constructor. */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry entry, User resolvedUser) {
		// Copies every field of the given entry through its getters. Any field added to
		// RepositoryLogEntry must also be passed here, or the copy will lose it.
		super(entry.getRevision(), entry.getCommit(), entry.getMessage(), entry.getAuthor(),
				entry.getNumAddedFiles(), entry.getNumChangedFiles(), entry.getNumDeletedFiles(),
				entry.getRepositoryIdentifier());
		this.resolvedAuthor = resolvedUser;
	}

	/** Returns the resolved user. */
	public User getResolvedAuthor() {
		return resolvedAuthor;
	}
}
