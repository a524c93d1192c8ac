package org.solmerio.engine.service.config;

/** The server configuration is invalid. */
public class ConfigurationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConfigurationException(String message) {
		super(message);
	}
}
