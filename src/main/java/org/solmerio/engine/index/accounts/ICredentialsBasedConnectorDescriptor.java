package org.solmerio.engine.index.accounts;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;

/** A connector descriptor that uses stored external credentials. */
public interface ICredentialsBasedConnectorDescriptor {

	/** Returns the name of the external credentials used. */
	String getAccountIdentifier();

	/** Reads the external credentials from the given context. */
	void init(ConfigurationInitializationContext context) throws ProjectConfigurationException;
}
