/*
 * Publishes and receives string messages over Hazelcast topics, one topic per channel name. Topic
 * handles are cached in a synchronized map so repeated sends and registrations on a channel reuse
 * the same handle.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;

/** {@link IMessageBroker} backed by Hazelcast. */
public class HazelcastMessageBroker implements IMessageBroker {

	/** Hazelcast instance. */
	private final HazelcastInstance hazelcastInstance;

	/** Topics by name. */
	private final Map<String, ITopic<String>> topicsByName = Collections.synchronizedMap(new HashMap<>());

	/** Constructor. */
	public HazelcastMessageBroker(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	/** {@inheritDoc} */
	@Override
	public void sendMessage(String channel, String message) {
		// Delivered to every listener registered on this channel across the cluster, including
		// those in this process.
		getOrCreateTopic(channel).publish(message);
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(String channel, IMessageListener listener) {
		// Each call adds another listener, so registering the same listener twice delivers each
		// message to it twice.
		getOrCreateTopic(channel).addMessageListener(new MessageListener<String>() {

			@Override
			public void onMessage(Message<String> message) {
				listener.receive(message.getMessageObject());
			}
		});
	}

	/** Returns the topic with the given name. Creates it if necessary. */
	private ITopic<String> getOrCreateTopic(String name) {
		// computeIfAbsent on the synchronized map runs under the map's lock, so concurrent first
		// uses of a channel fetch the topic only once.
		return topicsByName.computeIfAbsent(name, hazelcastInstance::getTopic);
	}

}
