package com.melnevo.index.parse_log;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the parse and scan errors of the project's files, keyed by uniform path. */
public class ParseLogIndex extends SerializationBasedValueIndexBase<DetailedParseLogEntry> implements IProjectIndex {

	/** Constructor. */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Stores the given entry as the parse error of its file. */
	public void persistLogEntry(DetailedParseLogEntry entry) throws StorageException {
		setValue(entry.getUniformPath(), entry);
	}
}
