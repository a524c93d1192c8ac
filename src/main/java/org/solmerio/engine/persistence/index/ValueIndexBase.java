package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of indexes that map string keys to values of one type. */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Converts a value to its stored bytes. */
	protected abstract byte[] valueToByteArray(T value) throws StorageException;

	/** Converts stored bytes back to the value. */
	protected abstract T byteArrayToValue(byte[] bytes) throws StorageException;

	/**
	 * Returns whether the stored key is no value key of the index but holds
	 * data of the index itself. Such keys are left out of all listings.
	 */
	protected boolean isInternalKey(String key) {
		return false;
	}

	/** Returns the value of the key or <code>null</code>. */
	public T getValue(String key) throws StorageException {
		return toValue(store.getWithString(key));
	}

	/** Returns the value for stored bytes, <code>null</code> for <code>null</code>. */
	private T toValue(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		return byteArrayToValue(bytes);
	}

	/** Returns the values of the keys, in the same order (<code>null</code> for missing keys). */
	public List<T> getValues(List<String> keys) throws StorageException {
		List<T> values = new ArrayList<>(keys.size());
		for (byte[] bytes : store.getWithStrings(keys)) {
			values.add(toValue(bytes));
		}
		return values;
	}

	/**
	 * Returns the values of the keys, in the same order.
	 * 
	 * @param forceExistence
	 *            whether a key without value is an error (else its value is
	 *            <code>null</code>).
	 * @throws StorageException
	 *             if forceExistence is set and a key has no value.
	 */
	public List<T> getValues(List<String> keys, boolean forceExistence) throws StorageException {
		List<T> values = getValues(keys);
		for (int i = 0; forceExistence && i < values.size(); i++) {
			if (values.get(i) == null) {
				throw new StorageException("No value stored for key " + keys.get(i) + " in index " + getClass().getSimpleName());
			}
		}
		return values;
	}

	/** Stores the value for the key. */
	public void setValue(String key, T value) throws StorageException {
		store.putWithString(key, valueToByteArray(value));
	}

	/** Stores the values for the keys. */
	public void setValues(PairList<String, T> values) throws StorageException {
		PairList<String, byte[]> serialized = new PairList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			serialized.add(values.getFirst(i), valueToByteArray(values.getSecond(i)));
		}
		store.putWithStrings(serialized);
	}

	/**
	 * Stores the value for the key, or, if there is one already, the result of
	 * merging the stored value with the new one.
	 */
	public void setOrMergeValue(String key, T value, BinaryOperator<T> merger) throws StorageException {
		T oldValue = getValue(key);
		if (oldValue != null) {
			value = merger.apply(oldValue, value);
		}
		setValue(key, value);
	}

	/** Like {@link #setOrMergeValue(String, Object, BinaryOperator)} for several keys. */
	public void setOrMergeValues(PairList<String, T> values, BinaryOperator<T> merger) throws StorageException {
		List<T> oldValues = getValues(values.extractFirstList());
		PairList<String, T> merged = new PairList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			T value = values.getSecond(i);
			if (oldValues.get(i) != null) {
				value = merger.apply(oldValues.get(i), value);
			}
			merged.add(values.getFirst(i), value);
		}
		setValues(merged);
	}

	/** Removes the key. */
	public void removeValue(String key) throws StorageException {
		store.removeWithString(key);
	}

	/** Removes the keys. */
	public void removeValues(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	/** Removes all entries whose key starts with one of the prefixes. */
	public void removeEntriesStartingWith(List<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			List<String> keys = new ArrayList<>();
			store.scanKeys(StringUtils.stringToBytes(prefix), (key, value) -> {
				String stringKey = StringUtils.bytesToString(key);
				if (!isInternalKey(stringKey)) {
					keys.add(stringKey);
				}
			});
			removeValues(keys);
		}
	}

	/** Returns all keys. */
	public List<String> getAllKeys() throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(new byte[0], (key, value) -> {
			String stringKey = StringUtils.bytesToString(key);
			if (!isInternalKey(stringKey)) {
				keys.add(stringKey);
			}
		});
		return keys;
	}

	/** Returns all entries. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns the entries whose key starts with the prefix. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<String, T> entries = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String stringKey = StringUtils.bytesToString(key);
				if (!isInternalKey(stringKey)) {
					entries.add(stringKey, byteArrayToValue(value));
				}
			}
		};
		store.scan(prefix, callback);
		callback.throwCaughtException();
		return entries;
	}

	/** Returns the entries whose key starts with one of the prefixes. */
	public PairList<String, T> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, T> entries = new PairList<>();
		for (String prefix : prefixes) {
			entries.addAll(getEntriesStartingWith(prefix));
		}
		return entries;
	}
}
