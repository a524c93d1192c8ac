/*
 * Holds the context of one service request: permissions, effective user, optional project name,
 * logger, specification loader, server configuration, lock provider, message broker and storage
 * access. The constructor resolves storage eagerly, opening the global partition in every case and
 * the project storage system only when a project name is given, so getProjectStorageSystem returns
 * null exactly when getProjectName does. Every field is final and set once in the constructor, and
 * the getters return them without further work.
 */
package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Implementation of {@link ISolmeRioServiceInfo}.
 */
class SolmeRioServiceInfo implements ISolmeRioServiceInfo {

	/** Permissions for the current request. */
	private final ServicePermissions permissions;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The project name. May be <code>null</code>. */
	private final String projectName;

	/** The effective user. */
	private final User user;

	/**
	 * The project partition storage system. May only be <code>null</code>, if project
	 * name is also <code>null</code>.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Logger used to record all log information during processing this request. */
	private final ISolmeRioLogger logger;

	/** The specification manager. */
	private final SpecificationLoader specificationLoader;

	/** The storage system provider. */
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** The currently loaded service configuration. */
	private final ServerConfiguration serverConfiguration;

	/** The lock provider. */
	private final ILockProvider lockProvider;

	/** The message broker. */
	private final IMessageBroker messageBroker;

	/** Constructor. */
	public SolmeRioServiceInfo(ServicePermissions permissions,
			IStorageSystemProvider rootStorageSystemProvider, String projectName,
			User user, SpecificationLoader specificationLoader,
			ServerConfiguration serverConfiguration, ISolmeRioLogger logger,
			ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {

		this.permissions = permissions;

		this.rootStorageSystemProvider = rootStorageSystemProvider;
		// Taken from the same provider that getRootStorageSystemProvider returns; a
		// StorageException while opening storage aborts construction, so no partly built instance
		// is handed out.
		globalStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);

		this.projectName = projectName;
		this.user = user;

		// A null project name marks a request without a project, and callers must then expect a
		// null project storage system.
		if (projectName == null) {
			projectStorageSystem = null;
		} else {
			// The project storage is opened with a commit resolver created for the same project
			// name.
			projectStorageSystem = IndexUtils.openProjectStorageSystem(
					rootStorageSystemProvider, projectName,
					CommitResolver.createInstance(projectName));
		}

		this.specificationLoader = specificationLoader;
		this.serverConfiguration = serverConfiguration;

		this.logger = logger;
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized ISolmeRioLogger getLogger() {
		// Synchronized, unlike the other getters, although it only returns the final field set in
		// the constructor.
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public String getProjectName() {
		return projectName;
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider getRootStorageSystemProvider() {
		return rootStorageSystemProvider;
	}

	/** {@inheritDoc} */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}
}
