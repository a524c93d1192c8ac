package org.solmerio.engine.service.core;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.service.BundleContext;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Singleton class for checking if a cache is disabled via the bundle properties
 * file.
 */
public class CacheConfiguration {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(CacheConfiguration.class);

	private static CacheConfiguration instance;

	private boolean disableServiceCache = false;

	private CacheConfiguration() {
		// With no bundle context or no readable file, disableServiceCache stays false and caching
		// remains enabled.
		File propertiesFile = determineFileForResource(BundleContext::getInstance, "cache/cache.properties");
		if (propertiesFile == null) {
			return;
		}

		try {
			Properties properties = FileSystemUtils.readPropertiesFile(propertiesFile);

			// A missing key gives null, and parseBoolean turns null or any value other than "true"
			// (ignoring case) into false.
			disableServiceCache = Boolean.parseBoolean(properties.getProperty("disableMemoryCache"));
		} catch (IOException e) {
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Returns the singleton instance, creating it on first access.
	 */
	public static synchronized CacheConfiguration getInstance() {
		// The instance is created once under the class lock. If that happens before the
		// BundleContext is set, the default stays until setDisableServiceCache is called.
		if (instance == null) {
			instance = new CacheConfiguration();
		}

		return instance;
	}

	/**
	 * Return whether the service caching is disabled in the bundle properties.
	 *
	 * Note: If this method is called before the {@link BundleContext} is set,
	 * the property returned will be wrong because the cache configuration still
	 * needs to be loaded from the properties file.
	 */
	public synchronized boolean isServiceCacheDisabled() {
		return disableServiceCache;
	}

	/** Returns the backing file for a resource path. */
	public static File determineFileForResource(Supplier<BundleContextBase> bundleContextFactory, String resourcePath) {
		// The bundle context may not be set
		BundleContextBase bundleContext = bundleContextFactory.get();
		if (bundleContext == null) {
			return null;
		}

		File file = bundleContext.getResourceManager().getResourceAsFile(resourcePath);
		// Directories and unreadable files count as absent.
		if (file.canRead() && !file.isDirectory()) {
			return file;
		}

		return null;
	}

	/**
	 * Sets whether the service cache is disabled.
	 */
	public synchronized void setDisableServiceCache(boolean disableServiceCache) {
		this.disableServiceCache = disableServiceCache;
	}

}
