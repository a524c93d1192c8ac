package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Provides useful services to certain ConfigurationBases during initialization.
 */
public class ConfigurationInitializationContext {

	/**
	 * Callers can use this to branch on why initialization happens, e.g. project creation versus
	 * backup import.
	 */
	public static enum EInitializationReason {
		/** Initialization for actual Project creation. */
		PROJECT_CREATION,

		/**
		 * Initialization for re-analysis.
		 */
		PROJECT_REANALYSIS,

		/**
		 * Initialization for backup import.
		 */
		BACKUP,

		/**
		 * Initialization for other purposes.
		 */
		OTHER
	}

	/** The user starting the analysis. */
	private final Optional<String> username;

	/**
	 * The global storage system.
	 */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The reason for this initialization. */
	private final EInitializationReason reason;

	/** The provider of the external credentials, or <code>null</code> for the stored ones. */
	private IExternalCredentialsProvider externalCredentialsProvider;

	/**
	 * No user and reason OTHER, for callers outside project creation, re-analysis or backup
	 * import.
	 */
	public ConfigurationInitializationContext(SchemaAwareStorageSystem globalStorageSystem) {
		this(Optional.empty(), globalStorageSystem, EInitializationReason.OTHER);
	}

	/**
	 * No user and reason OTHER; the connectors see the credentials of the given provider instead of
	 * the stored ones.
	 */
	public ConfigurationInitializationContext(SchemaAwareStorageSystem globalStorageSystem,
			IExternalCredentialsProvider externalCredentialsProvider) {
		this(globalStorageSystem);
		this.externalCredentialsProvider = externalCredentialsProvider;
	}

	/**
	 * Pass Optional.empty() for no user, not null, because getUsername returns the field
	 * unchanged.
	 */
	public ConfigurationInitializationContext(Optional<String> username, SchemaAwareStorageSystem globalStorageSystem,
			EInitializationReason reason) {
		this.username = username;
		this.globalStorageSystem = globalStorageSystem;
		this.reason = reason;
	}

	public Optional<String> getUsername() {
		return username;
	}

	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	public EInitializationReason getReason() {
		return reason;
	}

	/**
	 * Returns the provider of the external credentials (accounts): the one given, else the one of
	 * the credentials stored in the global storage system, whose index is opened on each lookup.
	 */
	public IExternalCredentialsProvider getExternalCredentialsProvider() {
		if (externalCredentialsProvider != null) {
			return externalCredentialsProvider;
		}
		return credentialsName -> globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null)
				.getExternalCredentials(credentialsName);
	}
}
