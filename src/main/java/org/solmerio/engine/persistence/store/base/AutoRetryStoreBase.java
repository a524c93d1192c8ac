package org.solmerio.engine.persistence.store.base;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores of remote databases whose operations may time out.
 * Each operation is retried after a timeout, with growing pauses, until
 * {@link #MAX_RETRIES} attempts failed.
 */
public abstract class AutoRetryStoreBase implements IStore {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(AutoRetryStoreBase.class);

	/** Maximal number of retries of an operation. */
	private static final int MAX_RETRIES = 10;

	/** Pause before the first retry in milliseconds; doubled for each further one. */
	private static final long INITIAL_PAUSE_MILLIS = 100;

	/** Number of timeouts of the current operation of each thread. */
	private final ThreadLocal<Integer> timeoutCount = ThreadLocal.withInitial(() -> 0);

	/** An operation of the store. */
	@FunctionalInterface
	private interface IStoreOperation<T> {

		/** Runs the operation. */
		T run() throws StorageException;
	}

	/** Runs the operation, retrying it after timeouts. */
	private <T> T runWithRetry(IStoreOperation<T> operation) throws StorageException {
		timeoutCount.set(0);
		while (true) {
			try {
				return operation.run();
			} catch (TimeoutException e) {
				handleTimeout(e);
			}
		}
	}

	/**
	 * Handles a timeout of the current operation: waits before the operation is
	 * retried, or rethrows the exception if the retries are used up.
	 */
	protected void handleTimeout(TimeoutException e) throws StorageException {
		int count = timeoutCount.get() + 1;
		timeoutCount.set(count);
		if (count > MAX_RETRIES) {
			throw new StorageException("Storage operation failed after " + MAX_RETRIES + " retries", e);
		}
		LOGGER.warn("Storage operation timed out, retry " + count + " of " + MAX_RETRIES + ": " + e.getMessage());
		try {
			Thread.sleep(INITIAL_PAUSE_MILLIS << (count - 1));
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new StorageException("Interrupted while waiting for retry", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return runWithRetry(() -> doGet(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return runWithRetry(() -> doBatchGet(keys));
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		runWithRetry(() -> {
			doPut(key, value);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		runWithRetry(() -> {
			doBatchPut(keysValues);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		runWithRetry(() -> {
			doRemove(key);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		runWithRetry(() -> {
			doBatchRemove(keys);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		runWithRetry(() -> {
			doRemoveByPrefix(prefix);
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		byte[][] resumeKey = { beginKey };
		runWithRetry(() -> {
			// a retry resumes after the last key delivered, the smallest key greater than it
			doOrderedScan(resumeKey[0], endKey, (key, value) -> {
				callback.callback(key, value);
				resumeKey[0] = Arrays.copyOf(key, key.length + 1);
			});
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, generateEndKey(prefix), callback);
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
		byte[][] resumeKey = { beginKey };
		runWithRetry(() -> {
			// a retry resumes after the last key delivered, the smallest key greater than it
			doOrderedScanKeys(resumeKey[0], endKey, (key, value) -> {
				callback.callback(key, value);
				resumeKey[0] = Arrays.copyOf(key, key.length + 1);
			});
			return null;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(prefix, generateEndKey(prefix), callback);
	}

	/** @see BatchHandlingStoreBase#generateEndKey(byte[]) */
	protected static byte[] generateEndKey(byte[] prefix) {
		return BatchHandlingStoreBase.generateEndKey(prefix);
	}

	/** Returns the value of the key or <code>null</code>. */
	protected abstract byte[] doGet(byte[] key) throws StorageException;

	/** Returns the values of the keys, in the same order. */
	protected abstract List<byte[]> doBatchGet(List<byte[]> keys) throws StorageException;

	/** Stores the value of the key. */
	protected abstract void doPut(byte[] key, byte[] value) throws StorageException;

	/** Stores all pairs. */
	protected abstract void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the key. */
	protected abstract void doRemove(byte[] key) throws StorageException;

	/** Removes the keys. */
	protected abstract void doBatchRemove(List<byte[]> keys) throws StorageException;

	/** Removes all keys with the prefix. */
	protected abstract void doRemoveByPrefix(byte[] prefix) throws StorageException;

	/** Scans keys and values in key order; <code>null</code> bounds are open. */
	protected abstract void doOrderedScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException;

	/** Scans keys in key order; <code>null</code> bounds are open. */
	protected abstract void doOrderedScanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException;
}
