package org.solmerio.engine.persistence.index;

/** A project index that is stored under names chosen when it is opened. */
public interface IProjectIndexWithDynamicName extends IStorageIndex {

	/** Sets the name the index was opened with. */
	void setName(String name);
}
