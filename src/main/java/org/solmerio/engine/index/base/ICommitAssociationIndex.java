package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** An index that stores one entry per commit; a rollback removes the entries of the discarded commits. */
public interface ICommitAssociationIndex<T> extends IRollbackableIndex {

	/** Returns the entries of all branches between the given timestamps, in natural order. */
	List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException;

	/** Returns the entries for the given commits (<code>null</code> where there is none). */
	List<T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException;

	/** Returns the timestamp of the newest entry (0 if there is none). */
	long getNewestTimestamp() throws StorageException;
}
