package org.solmerio.engine.persistence.distribution;

/** Broker for messages between the nodes of a (possibly distributed) instance. */
public interface IMessageBroker {

	/** Sends the message to all listeners of the channel. */
	void sendMessage(String channel, String message);

	/** Registers a listener for the channel. */
	void registerListener(String channel, IMessageListener listener);
}
