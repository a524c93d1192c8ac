package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.InvocationTargetException;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Storage system of a partition whose stores are described by its
 * {@link IndexSchema}: indexes are opened by name or class, with the storage
 * options of their schema entry applied. {@link #openStore(String)} gives the
 * raw store.
 */
public class SchemaAwareStorageSystem implements IStorageSystem {

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The schema. */
	private final IndexSchema schema;

	/**
	 * Constructor with the schema stored in the storage system.
	 * 
	 * @throws SchemaNotFoundException
	 *             if the storage system holds no schema.
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem) throws StorageException {
		this(storageSystem, loadSchema(storageSystem));
	}

	/** Constructor with a given schema. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema) {
		this.storageSystem = storageSystem;
		this.schema = schema;
	}

	/** Returns the schema of a storage system, which a schema-aware one holds already. */
	private static IndexSchema loadSchema(IStorageSystem storageSystem) throws StorageException {
		if (storageSystem instanceof SchemaAwareStorageSystem) {
			return ((SchemaAwareStorageSystem) storageSystem).getSchema();
		}
		return IndexSchema.load(storageSystem);
	}

	/** Returns the schema. */
	public IndexSchema getSchema() {
		return schema;
	}

	/** Returns whether the schema has an index of the name. */
	public boolean hasIndex(String indexName) {
		return schema.getEntry(indexName) != null;
	}

	/** Opens the global index of the class under the name of its {@link AIndex} annotation. */
	public <T extends IStorageIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(getAnnotatedName(indexClass), indexClass, historyAccessOption);
	}

	/** Opens the project index of the class under the name of its {@link AIndex} annotation. */
	public <T extends IStorageIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(getAnnotatedName(indexClass), indexClass, historyAccessOption);
	}

	/** Opens the project index of the class under the given name. */
	public <T extends IStorageIndex> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(indexName, indexClass, historyAccessOption);
	}

	/** Returns the name of the {@link AIndex} annotation of the class. */
	private static String getAnnotatedName(Class<?> indexClass) throws StorageException {
		AIndex annotation = indexClass.getAnnotation(AIndex.class);
		if (annotation == null) {
			throw new StorageException("Index class " + indexClass.getName() + " has no @AIndex annotation");
		}
		return annotation.name();
	}

	/**
	 * Opens the index of the class on the store of the name, with the storage
	 * options of the schema entry (or of the class's annotation if the schema
	 * has no entry of the name).
	 */
	public <T extends IStorageIndex> T openIndex(String indexName, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		SchemaEntry entry = schema.getEntry(indexName);
		if (entry == null) {
			entry = new SchemaEntry(indexClass);
		}
		IStore store = schema.applyStoreOptions(entry, storageSystem.openStore(indexName), false,
				historyAccessOption);
		T index;
		try {
			index = indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InvocationTargetException e) {
			throw new StorageException("Could not create index " + indexName, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Index class " + indexClass.getName() + " needs a public constructor (IStore)",
					e);
		}
		if (index instanceof IProjectIndexWithDynamicName) {
			((IProjectIndexWithDynamicName) index).setName(indexName);
		}
		return index;
	}

	/**
	 * Opens the store of the name after checking that the schema has it for
	 * the index class, with the storage options applied (raw access: only
	 * those of the stored data, such as compression).
	 * 
	 * @param schemaStorageSystem
	 *            the storage system whose schema is checked.
	 */
	public IStore openStoreChecked(String storeName, Class<? extends IStorageIndex> indexClass,
			SchemaAwareStorageSystem schemaStorageSystem, boolean rawAccess, HistoryAccessOption historyAccessOption)
			throws StorageException {
		SchemaEntry entry = schemaStorageSystem.getSchema().getEntry(storeName);
		if (entry == null) {
			throw new StorageException("Store " + storeName + " is not in the schema");
		}
		if (!entry.getIndexClass().equals(indexClass.getName())) {
			throw new StorageException("Store " + storeName + " holds " + entry.getIndexClass() + ", not "
					+ indexClass.getName());
		}
		return schema.applyStoreOptions(entry, storageSystem.openStore(storeName), rawAccess, historyAccessOption);
	}

	/** Returns the raw store of the name. */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		return storageSystem.openStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		storageSystem.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		storageSystem.close();
	}
}
