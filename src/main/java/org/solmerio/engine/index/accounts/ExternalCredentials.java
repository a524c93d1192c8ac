package org.solmerio.engine.index.accounts;

import java.io.Serializable;

import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;

/**
 * Credentials for an external system (repository, issue tracker, ...) stored under a name, so
 * that connectors refer to them by that name.
 */
public class ExternalCredentials implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The kind of connector the credentials are for. */
	public static class ConnectorTypeInfo implements Serializable {

		/** SVUID */
		private static final long serialVersionUID = 1;

		/** The type of the connector. */
		public final EConnectorType connectorType;

		/** The connector. */
		public final IConnectorEnum<?> connectorEnum;

		/** Constructor. */
		public ConnectorTypeInfo(EConnectorType connectorType, IConnectorEnum<?> connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}
	}

	/** The name the credentials are stored under. */
	public final String credentialsName;

	/** The URI of the external system. */
	public final String uri;

	/** The user name. */
	public final String username;

	/** The password (or access token). */
	public final String password;

	/** The kind of connector (may be <code>null</code>). */
	public final ConnectorTypeInfo connectorTypeInfo;

	/** Constructor. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password,
			ConnectorTypeInfo connectorTypeInfo) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/** Constructor for credentials of no particular kind of connector. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password) {
		this(credentialsName, uri, username, password, null);
	}
}
