package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of the versions of keyed objects (e.g. issues) over time, which can be
 * queried for the objects' attribute values at a time. Keys: versions
 * <code>o</code> + id + 0 + timestamp; known columns <code>c</code> + name
 * (value: type); known values <code>v</code> + column + 0 + value.
 */
public abstract class KeyedObjectIndexBase<T> extends IndexBase {

	/** Prefix of the version keys. */
	private static final String VERSION_PREFIX = "o";

	/** Prefix of the column keys. */
	private static final String COLUMN_PREFIX = "c";

	/** Prefix of the value keys. */
	private static final String VALUE_PREFIX = "v";

	/** Separator after ids and columns. */
	private static final String SEPARATOR = "\0";

	/** The describer of the objects. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store);
		this.describer = describer;
	}

	/** Returns the describer. */
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** Stores the versions of objects, given with their timestamps, and records their columns and values. */
	public void store(PairList<Long, T> versions) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		for (int i = 0; i < versions.size(); i++) {
			T object = versions.getSecond(i);
			entries.add(ByteArrayUtils.concat(
					StringUtils.stringToBytes(VERSION_PREFIX + describer.getId(object) + SEPARATOR),
					ByteArrayUtils.longToByteArray(versions.getFirst(i))), describer.serialize(object));
			for (String column : describer.getKeys(object)) {
				entries.add(StringUtils.stringToBytes(COLUMN_PREFIX + column),
						StringUtils.stringToBytes(describer.getType(column).name()));
				String value = describer.getValueAccessor(column).apply(object);
				if (value != null) {
					entries.add(StringUtils.stringToBytes(VALUE_PREFIX + column + SEPARATOR + value), new byte[0]);
				}
			}
		}
		store.put(entries);
	}

	/** Returns the newest version of the object or <code>null</code>. */
	public T getById(String id) throws StorageException {
		List<byte[]> versions = new ArrayList<>();
		store.scan(VERSION_PREFIX + id + SEPARATOR, (key, value) -> versions.add(value));
		if (versions.isEmpty()) {
			return null;
		}
		return describer.deserialize(versions.get(versions.size() - 1));
	}

	/** Returns the known columns with their types. */
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> columns = new PairList<>();
		store.scan(COLUMN_PREFIX, (key, value) -> columns.add(StringUtils.bytesToString(key).substring(1),
				EKeyedObjectType.valueOf(StringUtils.bytesToString(value))));
		return columns;
	}

	/** Returns the values the column had in any version. */
	public List<String> getKnownValues(String column) throws StorageException {
		String prefix = VALUE_PREFIX + column + SEPARATOR;
		List<String> values = new ArrayList<>();
		store.scanKeys(StringUtils.stringToBytes(prefix),
				(key, value) -> values.add(StringUtils.bytesToString(key).substring(prefix.length())));
		return values;
	}

	/**
	 * Returns the histories of all objects with a version at or before the
	 * timestamp: for each version the values of the attributes, then of the
	 * exact value columns, in that order.
	 */
	public List<TimedShallowObjectState> query(List<String> attributeNames, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException {
		List<Function<T, String>> accessors = new ArrayList<>();
		for (String attribute : attributeNames) {
			accessors.add(describer.getValueAccessor(attribute));
		}
		for (String attribute : exactValueColumns.extractFirstList()) {
			accessors.add(describer.getValueAccessor(attribute));
		}
		Map<String, TimedShallowObjectState> states = new LinkedHashMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				long versionTimestamp = ByteArrayUtils.byteArrayToLong(
						Arrays.copyOfRange(key, key.length - Long.BYTES, key.length));
				if (versionTimestamp > timestamp) {
					return;
				}
				T object = describer.deserialize(value);
				String[] values = new String[accessors.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = accessors.get(i).apply(object);
				}
				states.computeIfAbsent(describer.getId(object), TimedShallowObjectState::new)
						.addVersion(versionTimestamp, values);
			}
		};
		store.scan(VERSION_PREFIX, callback);
		callback.throwCaughtException();
		return new ArrayList<>(states.values());
	}
}
