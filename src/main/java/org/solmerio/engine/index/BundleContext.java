package org.solmerio.engine.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.repository.svn.SVNRepositoryConnectorDescriptor;
import org.solmerio.engine.persistence.index.IndexCrawler;

/**
 * Context of the engine's index bundle: registers the global indexes of the bundle (projects,
 * worker logs, deltas, credentials, ...), the file system connector, which needs no licence, and the
 * Subversion connector if it is licensed.
 * Only the first created instance is kept as the singleton instance.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance of this context. */
	private static BundleContext instance;

	/** Public, but only meant to be created by the bundle loading. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
		ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
		if (LicenseManager.getInstance().isLicensed(ERepositoryConnector.SVN)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(SVNRepositoryConnectorDescriptor.class);
		}
	}

	/** Returns the singleton instance. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
