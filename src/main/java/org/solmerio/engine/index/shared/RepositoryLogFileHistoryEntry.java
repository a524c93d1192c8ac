package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** A file changed in a commit together with its history entry (kind of change and origin). */
public class RepositoryLogFileHistoryEntry implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The uniform path. */
	private final String uniformPath;

	/** The history entry of the file (may be <code>null</code>). */
	private final ElementHistoryEntry historyEntry;

	/** Constructor. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry historyEntry) {
		this.uniformPath = uniformPath;
		this.historyEntry = historyEntry;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the kind of change (or <code>null</code> without history entry). */
	public ERepositoryChangeType getChangeType() {
		if (historyEntry == null) {
			return null;
		}
		return historyEntry.getChangeType();
	}

	/** Returns the path the file was copied or moved from (or <code>null</code>). */
	public String getOriginPath() {
		if (historyEntry == null) {
			return null;
		}
		return historyEntry.getOriginPath();
	}
}
