package org.solmerio.engine.core.bundle;

import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;

/** Visits the classes of bundles that pass a filter. */
public abstract class ClassesInBundleVisitor {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ClassesInBundleVisitor.class);

	/** Called for each class that passes the filter. */
	protected abstract void visitClass(Class<?> clazz);

	/** Visits the top-level classes of the bundle that pass the filter. */
	public void iterateThroughClasses(BundleInfo bundleInfo, Predicate<Class<?>> filter) {
		iterate(bundleInfo, filter, false);
	}

	/** Visits the classes, including inner classes, of the bundles that pass the filter. */
	public void iterateThroughClassesAndInnerClasses(Predicate<Class<?>> filter, BundleContextBase... bundles) {
		for (BundleContextBase bundle : bundles) {
			iterate(bundle.getBundleInfo(), filter, true);
		}
	}

	/** Visits the classes of the bundle that pass the filter. */
	private void iterate(BundleInfo bundleInfo, Predicate<Class<?>> filter, boolean includeInnerClasses) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		for (String className : ClassPathUtils.getClassNames(bundleInfo.getClassesDirectory())) {
			if (!includeInnerClasses && className.contains("$")) {
				continue;
			}
			Class<?> clazz;
			try {
				clazz = Class.forName(className, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				LOGGER.warn("Could not load class " + className + ": " + e.getMessage());
				continue;
			}
			if (filter.test(clazz)) {
				visitClass(clazz);
			}
		}
	}
}
