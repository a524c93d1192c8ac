package org.solmerio.engine.persistence.distribution;

/** Listener for the messages of a channel of an {@link IMessageBroker}. */
@FunctionalInterface
public interface IMessageListener {

	/** Called for each message sent to the channel. */
	void receive(String message);
}
