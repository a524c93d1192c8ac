package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;

/**
 * Index collector responsible for collecting existing storage indices.
 */
public class IndexCrawler {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(IndexCrawler.class);

	/** Singleton instance. */
	private static final IndexCrawler INSTANCE = new IndexCrawler();

	/** Private Constructor. */
	private IndexCrawler() {
	}

	/** Returns the singleton instance. */
	public static IndexCrawler getInstance() {
		return INSTANCE;
	}

	/** Collect all global storage indices for a given bundle. */
	public Collection<Class<? extends IGlobalIndex>> collectGlobalIndices(
			BundleInfo bundleInfo) throws AssertionError {
		return collectIndices(bundleInfo, IGlobalIndex.class);
	}

	/**
	 * Collects all indices matching the given index type in the bundle
	 * represented by the given {@link BundleInfo}.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IStorageIndex> Collection<Class<? extends T>> collectIndices(
			BundleInfo bundleInfo, Class<? extends IStorageIndex> indexTypeClass) {
		LOGGER.debug("Searching for indices:" + bundleInfo.getClassesDirectory());
		// A set, so each class appears at most once and the result has no defined order.
		final Collection<Class<? extends T>> collectedIndices = new HashSet<>();
		// Only annotated classes reach visitClass, so unannotated implementations of index
		// interfaces are never collected.
		Predicate<Class<?>> indexClassFilter = cls -> cls
				.isAnnotationPresent(AIndex.class);

		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {
			@Override
			protected void visitClass(Class<?> indexClass) {
				// MetaIndex is never returned, even when it matches the requested index type.
				if (indexClass == MetaIndex.class) {
					// MetaIndex is build-in and not managed via the index
					// collector
					return;
				}
				// Throws IllegalStateException for an annotated class with zero or several storage
				// interfaces, which aborts the whole crawl.
				IndexValidationUtils.validateIndexClass(indexClass);

				if (indexTypeClass.isAssignableFrom(indexClass)) {
					collectedIndices.add((Class<? extends T>) indexClass);
					LOGGER.debug("Collected index: " + indexClass);
				}
			}
		};

		visitor.iterateThroughClasses(bundleInfo, indexClassFilter);
		return collectedIndices;
	}

}
