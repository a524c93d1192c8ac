package org.solmerio.engine.index.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Registry of the caches that indexes keep in memory (e.g. the permission cache). Bundles register
 * an initializer for their caches; the start runs all of them once the message broker exists, over
 * which the instances tell each other to invalidate their caches.
 */
public enum IndexCacheRegistry {

	/** The single instance. */
	INSTANCE;

	/** The registered cache initializers. */
	private final List<Consumer<IMessageBroker>> cacheInitializers = new ArrayList<>();

	/** Registers an initializer that sets up a cache with the message broker. */
	public synchronized void registerCacheInitializer(Consumer<IMessageBroker> cacheInitializer) {
		cacheInitializers.add(cacheInitializer);
	}

	/** Runs all registered cache initializers with the given message broker. */
	public synchronized void initializeCaches(IMessageBroker messageBroker) {
		for (Consumer<IMessageBroker> cacheInitializer : cacheInitializers) {
			cacheInitializer.accept(messageBroker);
		}
	}
}
