package org.solmerio.engine.persistence.distribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link IMessageBroker} that uses a simple in-memory approach and is therefore
 * only applicable for local scenarios.
 */
public class LocalMessageBroker implements IMessageBroker {

	/** Registry of channels, indexed by their names. */
	private final Map<String, Channel> channelsByName = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * {@link ExecutorService} used as thread pool to execute listeners in
	 * background threads. Note: no shutdown handling is performed.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** {@inheritDoc} */
	@Override
	public void sendMessage(String channel, String message) {
		getOrCreateChannel(channel).send(message);
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(String channel, IMessageListener listener) {
		getOrCreateChannel(channel).register(listener);
	}

	/**
	 * Get the channel with the given name, or create a new one if necessary.
	 */
	private Channel getOrCreateChannel(String channel) {
		// computeIfAbsent on the synchronized map runs under the map's lock, so concurrent callers
		// always share one Channel per name.
		return channelsByName.computeIfAbsent(channel, x -> new Channel());
	}

	/** Simple helper class maintaining all information about a channel. */
	private class Channel {

		/** Listeners that have been registered for this channel. */
		private final List<IMessageListener> listeners = new ArrayList<>();

		/** Notifies all registered handlers via the executor service. */
		public void send(String message) {
			// Holding the lock keeps register from changing the list during iteration. Only the
			// submission happens inside it; listeners run later on pool threads, in no guaranteed
			// order.
			synchronized (listeners) {
				for (IMessageListener listener : listeners) {
					executor.submit(() -> listener.receive(message));
				}
			}
		}

		/** Registers the given listener. */
		public void register(IMessageListener listener) {
			synchronized (listeners) {
				// A listener registered here only receives messages sent afterwards; earlier
				// messages are not replayed.
				listeners.add(listener);
			}
		}
	}

}
