package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This interface defines a filter that is used by
 * {@link CommitAssociationIndexUtils} to filter results.
 */
public interface ICommitFilter<T extends CommitAssociatedObjectBase> {

    /** Filters the commits. */
    List<T> filter(List<T> commits) throws StorageException;
}
