package org.solmerio.engine.index.configuration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Registry of the indexes of the global partition, filled by the bundles at
 * start. {@link #getSchema()} returns the schema of the global partition.
 */
public class GlobalSchemaRegistry {

	/** The singleton instance. */
	private static final GlobalSchemaRegistry INSTANCE = new GlobalSchemaRegistry();

	/** The registered index classes by index name. */
	private final Map<String, Class<?>> indexClasses = new LinkedHashMap<>();

	/** The storage options by index name. */
	private final Map<String, EStorageOption[]> indexOptions = new LinkedHashMap<>();

	/** Returns the singleton instance. */
	public static GlobalSchemaRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a global index under the given name. */
	public synchronized void registerIndex(String name, Class<?> indexClass,
			EStorageOption... options) {
		Class<?> registered = indexClasses.get(name);
		CCSMAssert.isTrue(registered == null || registered == indexClass,
				"Global index " + name + " registered for " + registered + " and " + indexClass);
		indexClasses.put(name, indexClass);
		indexOptions.put(name, options);
	}

	/** Registers global indexes under the name and options of their {@link AIndex} annotation. */
	public synchronized void registerGlobalIndices(
			Collection<Class<? extends IGlobalIndex>> globalIndexClasses) {
		for (Class<? extends IGlobalIndex> indexClass : globalIndexClasses) {
			AIndex annotation = indexClass.getAnnotation(AIndex.class);
			registerIndex(annotation.name(), indexClass, annotation.options());
		}
	}

	/** Returns the schema of the global partition with all registered indexes. */
	public synchronized IndexSchema getSchema() {
		IndexSchema schema = new IndexSchema();
		for (Map.Entry<String, Class<?>> entry : indexClasses.entrySet()) {
			schema.addEntry(entry.getKey(), entry.getValue(), indexOptions.get(entry.getKey()));
		}
		return schema;
	}
}
