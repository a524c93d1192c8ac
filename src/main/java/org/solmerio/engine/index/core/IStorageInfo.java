package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Gives access to the storage of the current project and the global storage. */
public interface IStorageInfo {

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the storage system of the current project. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the name of the current project. */
	String getProjectName();
}
