package org.solmerio.engine.core.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of the <code>BundleContext</code> that each bundle holds in its
 * package. Gives access to the bundle's resources, which live on the class
 * path under the bundle's package path (in the sources:
 * <code>src/main/resources/&lt;package path&gt;/</code>).
 */
public abstract class BundleContextBase {

	/** The bundle's information. */
	private final BundleInfo bundleInfo;

	/** The bundle's resource manager. */
	private final ResourceManager resourceManager;

	/** Constructor. */
	protected BundleContextBase(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
		this.resourceManager = new ResourceManager();
	}

	/** Returns the bundle's information. */
	public BundleInfo getBundleInfo() {
		return bundleInfo;
	}

	/** Returns the bundle's resource manager. */
	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** @see ResourceManager#getResourceAsFile(String) */
	public File getResourceAsFile(String path) {
		return resourceManager.getResourceAsFile(path);
	}

	/** Fails if the instance of a bundle context is requested before it was created. */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		CCSMAssert.isNotNull(instance, "Bundle context has not been created; the bundle is not loaded.");
	}

	/** Gives access to the resources of the bundle. */
	public class ResourceManager {

		/**
		 * Returns the file of the resource at the given path relative to the
		 * bundle's package. If it is not on the class path, the returned file
		 * lies in the bundle's classes directory and does not exist.
		 */
		public File getResourceAsFile(String path) {
			URL url = Thread.currentThread().getContextClassLoader()
					.getResource(bundleInfo.getResourcePath() + "/" + path);
			if (url != null && "file".equals(url.getProtocol())) {
				try {
					return new File(url.toURI());
				} catch (URISyntaxException e) {
					// fall back to the classes directory
				}
			}
			return new File(bundleInfo.getClassesDirectory(), path);
		}

		/** Returns the absolute path of {@link #getResourceAsFile(String)}. */
		public String getAbsoluteResourcePath(String path) {
			return getResourceAsFile(path).getAbsolutePath();
		}

		/**
		 * Returns a stream of the resource at the given path relative to the
		 * bundle's package.
		 * 
		 * @throws FileNotFoundException
		 *             if the resource does not exist.
		 */
		public InputStream getResourceAsStream(String path) throws FileNotFoundException {
			InputStream stream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(bundleInfo.getResourcePath() + "/" + path);
			if (stream == null) {
				return new FileInputStream(getResourceAsFile(path));
			}
			return stream;
		}
	}
}
