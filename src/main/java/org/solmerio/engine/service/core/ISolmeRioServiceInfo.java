package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface to give access to needed information for the
 * {@link ISolmeRioService}.
 */
public interface ISolmeRioServiceInfo extends IStorageInfo {

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the global permissions object. */
	ServicePermissions getPermissions();

	/** Return the logger. */
	ILogger getLogger();

	/** Returns the name of the current project. */
	String getProjectName();

	/** Returns the user. */
	User getUser();

	/** Returns the storage system for the project. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Access to loaded specs */
	SpecificationLoader getSpecificationLoader();

	/**
	 * Returns the storage system provider that is used for traversing data in
	 * the system.
	 */
	IStorageSystemProvider getRootStorageSystemProvider();

	/**
	 * Returns the {@link ServerConfiguration} which is used for service
	 * handling.
	 */
	ServerConfiguration getServerConfiguration();

	/** Returns the message broker which can be used to send messages to clients. */
	IMessageBroker getMessageBroker();

	/** Returns the lock provider which can be used for distribution locking. */
	ILockProvider getLockProvider();

}
