package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.logging.ILogger;

/** Observer interface for changes to the finding blacklist */
public interface IFindingBlacklistObserver {

	/** The action when a finding was added to the finding blacklist */
	void onFindingAddedToBlacklist(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem);

	/** The action when a finding was removed from the finding blacklist */
	void onFindingRemovedFromBlacklist(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem);
}
