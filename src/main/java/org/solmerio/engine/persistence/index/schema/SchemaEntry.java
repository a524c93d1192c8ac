package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;

/** Entry of an {@link IndexSchema}: the class of an index and its storage options. */
public class SchemaEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the index class. */
	private final String indexClass;

	/** The storage options. */
	private final EnumSet<EStorageOption> storageOptions = EnumSet.noneOf(EStorageOption.class);

	/** Constructor with the options of the class's {@link AIndex} annotation. */
	public SchemaEntry(Class<?> indexClass) {
		this(indexClass, indexClass.getAnnotation(AIndex.class));
	}

	/** Constructor with the options of the given annotation (none if it is <code>null</code>). */
	public SchemaEntry(Class<?> indexClass, AIndex annotation) {
		this(indexClass, optionsOf(annotation));
	}

	/** Constructor. */
	public SchemaEntry(Class<?> indexClass, EStorageOption... storageOptions) {
		this.indexClass = indexClass.getName();
		this.storageOptions.addAll(Arrays.asList(storageOptions));
	}

	/** Returns the options of the annotation. */
	private static EStorageOption[] optionsOf(AIndex annotation) {
		if (annotation == null) {
			return new EStorageOption[0];
		}
		return annotation.options();
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/** Returns the storage options. */
	public Set<EStorageOption> getStorageOptions() {
		return Collections.unmodifiableSet(storageOptions);
	}

	/** Returns whether the index uses the option. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return indexClass + " " + storageOptions;
	}
}
