package org.solmerio.engine.persistence.index;

/** An index stored in the partition of a project. */
public interface IProjectIndex extends IStorageIndex {
	// marker interface
}
