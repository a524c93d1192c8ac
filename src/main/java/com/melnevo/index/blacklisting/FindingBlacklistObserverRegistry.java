/*
 * Keeps one process-wide set of blacklist observers and forwards each finding add or remove event,
 * with its project, finding id, logger and both storage systems, to every registered observer.
 */
package com.melnevo.index.blacklisting;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.logging.ILogger;

/**Observer registry for IFindingBlacklistObservers */
public enum FindingBlacklistObserverRegistry {
	INSTANCE;

	/** Observers */
	private final Set<IFindingBlacklistObserver> observers = new HashSet<>();

	/** Register a new observer */
	public void registerObserver(IFindingBlacklistObserver observer) {
		// Because the set is a HashSet, registering the same observer twice keeps one entry, so it
		// is notified once per event.
		observers.add(observer);
	}

	/** Notify all observers */
	public void notifyAllObserversFindingAddedToBlacklist(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) {
		// HashSet iteration order is unspecified, so observers run in no set order; an exception
		// thrown by one observer stops the remaining ones.
		observers.forEach(observer -> observer.onFindingAddedToBlacklist(project, findingId, logger, projectStorageSystem,
				globalStorageSystem));
	}

	/** Notify all observers */
	public void notifyAllObserversFindingRemovedFromBlacklist(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) {
		// Same dispatch as for additions, calling the removal callback instead.
		observers.forEach(observer -> observer.onFindingRemovedFromBlacklist(project, findingId, logger,
				projectStorageSystem, globalStorageSystem));
	}
}
