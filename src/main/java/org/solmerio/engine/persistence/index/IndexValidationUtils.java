package org.solmerio.engine.persistence.index;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utils for validation of {@link IStorageIndex IStorageIndices}.
 */
public final class IndexValidationUtils {

	/**
	 * See
	 * {@link #validateIndexClass(Class)} for usage.
	 */
	public static final Set<Class<? extends IStorageIndex>> ALLOWED_STORAGE_INTERFACES = CollectionUtils
			.asHashSet(IGlobalIndex.class, IProjectIndex.class,
					IProjectIndexWithDynamicName.class);

	/** Private constructor. */
	private IndexValidationUtils() {
	}

	/**
	 * Performs simple validation of the given {@link Class}. Throws an
	 * {@link IllegalStateException} when validation fails, does nothing
	 * otherwise.
	 * 
	 * It is verified that:
	 * <ul>
	 * <li>The class is annotated with {@link AIndex}</li>
	 * <li>It implements exactly one of the interfaces
	 * {@link IProjectIndex}, {@link IProjectIndexWithDynamicName} or
	 * {@link IGlobalIndex} with the exception of the meta index that uses
	 * {@link IGlobalIndex} and {@link IProjectIndex}</li>
	 * </ul>
	 */
	public static void validateIndexClass(Class<?> indexClass) {
		// Checked first, so an unannotated class fails with this message whatever its interfaces.
		if (!indexClass.isAnnotationPresent(AIndex.class)) {
			throw new IllegalStateException(indexClass.getName()
					+ " is not annotated with @" + AIndex.class.getSimpleName() + "!");
		}

		// isAssignableFrom also counts interfaces reached through superclasses or superinterfaces,
		// not only those declared directly.
		int countImplementedStorageInterfaces = (int) ALLOWED_STORAGE_INTERFACES.stream()
				.filter(storageInterface -> storageInterface
						.isAssignableFrom(indexClass))
				.count();

		// Zero matches fail here; the presence of @AIndex was already ensured above.
		if (countImplementedStorageInterfaces == 0) {
			throw new IllegalStateException(indexClass.getName()
					+ " is annotated with @" + AIndex.class.getSimpleName()
					+ " but does not implement exactly one of the "
					+ "following interfaces: " + ALLOWED_STORAGE_INTERFACES.toString());
		}

		// Just cannot avoid using class reference here
		// -> needs special handling
		if (countImplementedStorageInterfaces > 1
				&& indexClass != MetaIndex.class) {
			// Only MetaIndex may combine several storage interfaces; any other class with two or
			// more is rejected.
			throw new IllegalStateException(indexClass.getName() +
					" implements more " + "than one of the following interfaces: " +
					ALLOWED_STORAGE_INTERFACES.toString());
		}
	}

}
