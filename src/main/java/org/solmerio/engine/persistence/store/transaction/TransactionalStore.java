package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store whose writes are kept in a change store until {@link #commit()}
 * writes them to the underlying store ({@link #rollback()} drops them). Reads
 * see the changes over the underlying store. A change is the value with a
 * leading 1, or a single 0 for a removal.
 */
public class TransactionalStore extends DelegatingStore {

	/** Marks a changed value. */
	private static final byte VALUE_MARKER = 1;

	/** A removal. */
	private static final byte[] REMOVAL = { 0 };

	/** The store holding the changes. */
	private final IStore changes;

	/** Constructor with the changes held in memory. */
	public TransactionalStore(IStore store) {
		this(store, new InMemoryStore());
	}

	/** Constructor. */
	public TransactionalStore(IStore store, IStore changes) {
		super(store);
		this.changes = changes;
	}

	/** Returns the value a change stands for (<code>null</code> for a removal). */
	private static byte[] decode(byte[] change) {
		if (change.length == 1 && change[0] == REMOVAL[0]) {
			return null;
		}
		return Arrays.copyOfRange(change, 1, change.length);
	}

	/** Returns the change for a value. */
	private static byte[] encode(byte[] value) {
		byte[] change = new byte[value.length + 1];
		change[0] = VALUE_MARKER;
		System.arraycopy(value, 0, change, 1, value.length);
		return change;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		byte[] change = changes.get(key);
		if (change != null) {
			return decode(change);
		}
		return super.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		changes.put(key, encode(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		changes.put(keysValues.mapSecond(TransactionalStore::encode));
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		changes.put(key, REMOVAL);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> removals = new PairList<>();
		for (byte[] key : keys) {
			removals.add(key, REMOVAL);
		}
		changes.put(removals);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** Returns the merged entries of the given scans of the underlying store and the changes. */
	private static TreeMap<byte[], byte[]> merge(IScan scan) throws StorageException {
		TreeMap<byte[], byte[]> entries = new TreeMap<>(Arrays::compareUnsigned);
		scan.run(false, (key, value) -> entries.put(key, value));
		scan.run(true, (key, change) -> entries.put(key, decode(change)));
		entries.values().removeIf(value -> value == null);
		return entries;
	}

	/** A scan of the underlying store or of the changes. */
	@FunctionalInterface
	private interface IScan {

		/** Runs the scan on the changes or on the underlying store. */
		void run(boolean onChanges, IKeyValueCallback callback) throws StorageException;
	}

	/** Hands the entries on to the callback. */
	private static void deliver(TreeMap<byte[], byte[]> entries, IKeyValueCallback callback) {
		for (Entry<byte[], byte[]> entry : entries.entrySet()) {
			callback.callback(entry.getKey(), entry.getValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		deliver(merge((onChanges, c) -> (onChanges ? changes : delegate).scan(beginKey, endKey, c)), callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		deliver(merge((onChanges, c) -> (onChanges ? changes : delegate).scan(prefix, c)), callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scan(beginKey, endKey, (key, value) -> callback.callback(key, null));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, (key, value) -> callback.callback(key, null));
	}

	/** Writes the changes to the underlying store and forgets them. */
	public void commit() throws StorageException {
		PairList<byte[], byte[]> puts = new PairList<>();
		List<byte[]> removals = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] change) {
				byte[] value = decode(change);
				if (value == null) {
					removals.add(key);
				} else {
					puts.add(key, value);
				}
			}
		};
		changes.scan(new byte[0], callback);
		callback.throwCaughtException();
		delegate.remove(removals);
		delegate.put(puts);
		rollback();
	}

	/** Forgets the changes. */
	public void rollback() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		changes.scanKeys(new byte[0], (key, value) -> keys.add(key));
		changes.remove(keys);
	}
}
