package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The indexes of a partition (global or project) by name, with their classes
 * and storage options. The schema is stored in the partition's
 * {@link MetaIndex}, which every schema holds.
 */
public class IndexSchema implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The entries by index name. */
	private final Map<String, SchemaEntry> entries = new TreeMap<>();

	/** Decorator applied to the stores opened through this schema, <code>null</code> for none. */
	private transient UnaryOperator<IStore> decorator;

	/** Constructor for a schema holding only the {@link MetaIndex}. */
	public IndexSchema() {
		addEntry(MetaIndex.INDEX_NAME, MetaIndex.class);
	}

	/** Adds (or replaces) the entry of an index. */
	public void addEntry(String indexName, Class<?> indexClass, EStorageOption... options) {
		entries.put(indexName, new SchemaEntry(indexClass, options));
	}

	/** Returns the entry of the index or <code>null</code>. */
	public SchemaEntry getEntry(String indexName) {
		return entries.get(indexName);
	}

	/** Returns the names of the indexes. */
	public UnmodifiableSet<String> getEntryNames() {
		return CollectionUtils.asUnmodifiable(entries.keySet());
	}

	/** Sets the decorator applied to the stores opened through this schema, <code>null</code> for none. */
	public void setDecorator(UnaryOperator<IStore> decorator) {
		this.decorator = decorator;
	}

	/**
	 * Applies the storage options of the entry to the raw store: compression,
	 * and unless raw access is requested, the history access (branched or
	 * historized view) and the decorator.
	 */
	public IStore applyStoreOptions(SchemaEntry entry, IStore store, boolean rawAccess,
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (entry.usesOption(EStorageOption.COMPRESSED)) {
			store = new CompressingStore(store);
		}
		if (rawAccess) {
			return store;
		}
		if (historyAccessOption == null) {
			historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		}
		store = historyAccessOption.createStore(store, entry);
		if (decorator != null) {
			store = decorator.apply(store);
		}
		return store;
	}

	/** Stores the schema in the meta index of the storage system. */
	public void save(IStorageSystem storageSystem) throws StorageException {
		new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).setValue(this, IndexSchema.class);
	}

	/** Returns whether the storage system holds a schema. */
	public static boolean hasSchema(IStorageSystem storageSystem) throws StorageException {
		return new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).getValue(IndexSchema.class) != null;
	}

	/**
	 * Loads the schema of the storage system.
	 * 
	 * @throws SchemaNotFoundException
	 *             if the storage system holds no schema.
	 */
	public static IndexSchema load(IStorageSystem storageSystem) throws StorageException {
		IndexSchema schema = new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME))
				.getValue(IndexSchema.class);
		if (schema == null) {
			throw new SchemaNotFoundException("The storage system holds no index schema");
		}
		return schema;
	}
}
