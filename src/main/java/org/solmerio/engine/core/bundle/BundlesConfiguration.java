package org.solmerio.engine.core.bundle;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The bundles of the program, in the order in which they are loaded: first
 * the engine's, then the product's. Each bundle is a package whose
 * <code>BundleContext</code> is created with its {@link BundleInfo}.
 */
public class BundlesConfiguration {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(BundlesConfiguration.class);

	/** The ids (package names) of the bundles in load order. */
	private static final String[] BUNDLE_IDS = { "org.solmerio.engine.service", "org.solmerio.engine.sourcecode",
			"org.solmerio.engine.java", "org.solmerio.engine.abap", "org.solmerio.engine.index",
			"eu.galriro.solmerio.engine.testgap", "com.melnevo.core", "com.melnevo.index", "com.melnevo.service",
			"com.melnevo.ui", "com.melnevo.landing" };

	/** Simple name of the class that each bundle holds in its package. */
	public static final String BUNDLE_CONTEXT_CLASS_NAME = "BundleContext";

	/** The bundles found on the class path. */
	private final List<BundleInfo> bundles = new ArrayList<>();

	/** Constructor. Finds the bundles on the class path. */
	public BundlesConfiguration() {
		for (String id : BUNDLE_IDS) {
			File classesDirectory = findClassesDirectory(id);
			if (classesDirectory == null) {
				LOGGER.warn("Bundle " + id + " not found on the class path");
				continue;
			}
			bundles.add(new BundleInfo(id, classesDirectory));
		}
	}

	/**
	 * Returns the directory of the bundle's package that holds its
	 * BundleContext class (else the first directory of the package on the
	 * class path), or <code>null</code> if there is none.
	 */
	private static File findClassesDirectory(String id) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String path = id.replace('.', '/');
		URL url = classLoader.getResource(path + "/" + BUNDLE_CONTEXT_CLASS_NAME + ".class");
		try {
			if (url != null && "file".equals(url.getProtocol())) {
				return new File(url.toURI()).getParentFile();
			}
			url = classLoader.getResource(path);
			if (url != null && "file".equals(url.getProtocol())) {
				return new File(url.toURI());
			}
		} catch (URISyntaxException e) {
			LOGGER.error("Invalid class path location of bundle " + id, e);
		}
		return null;
	}

	/** Returns the bundles in load order. */
	public List<BundleInfo> getBundles() {
		return Collections.unmodifiableList(bundles);
	}
}
