package org.solmerio.engine.persistence.store.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.Test;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the retries of the {@link AutoRetryStoreBase} after timeouts. */
public class AutoRetryStoreBaseTest {

	/** A scan that times out after some entries were delivered delivers each entry once on the retry. */
	@Test
	public void testRetriedScanDeliversEachEntryOnce() throws StorageException {
		TimingOutStore store = new TimingOutStore();
		for (String key : Arrays.asList("a:1", "a:2", "a:2x", "a:3", "b:1")) {
			store.put(StringUtils.stringToBytes(key), StringUtils.stringToBytes(key));
		}
		List<String> expected = Arrays.asList("a:1", "a:2", "a:2x", "a:3");

		List<String> scanned = new ArrayList<>();
		store.scan(StringUtils.stringToBytes("a:"), (key, value) -> scanned.add(StringUtils.bytesToString(value)));
		assertEquals(expected, scanned);

		List<String> scannedKeys = new ArrayList<>();
		store.scanKeys(StringUtils.stringToBytes("a:"),
				(key, value) -> scannedKeys.add(StringUtils.bytesToString(key)));
		assertEquals(expected, scannedKeys);
	}

	/** Store over an in-memory one for puts and scans, whose first attempt of each scan times out after two entries. */
	private static class TimingOutStore extends AutoRetryStoreBase {

		/** The store holding the entries. */
		private final InMemoryStore store = new InMemoryStore();

		/** Whether the current scan timed out already. */
		private boolean timedOut = false;

		/** Scans the entries of the range, timing out after two entries on the first attempt of a scan. */
		private void scanTimingOut(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			PairList<byte[], byte[]> entries = new PairList<>();
			store.scan(beginKey, endKey, entries::add);
			for (int i = 0; i < entries.size(); i++) {
				if (i == 2 && !timedOut) {
					timedOut = true;
					throw new TimeoutException(null);
				}
				callback.callback(entries.getFirst(i), entries.getSecond(i));
			}
			timedOut = false;
		}

		/** {@inheritDoc} */
		@Override
		protected void doOrderedScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
				throws StorageException {
			scanTimingOut(beginKey, endKey, callback);
		}

		/** {@inheritDoc} */
		@Override
		protected void doOrderedScanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
				throws StorageException {
			scanTimingOut(beginKey, endKey, callback);
		}

		/** {@inheritDoc} */
		@Override
		protected byte[] doGet(byte[] key) throws StorageException {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		protected List<byte[]> doBatchGet(List<byte[]> keys) throws StorageException {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		protected void doPut(byte[] key, byte[] value) throws StorageException {
			store.put(key, value);
		}

		/** {@inheritDoc} */
		@Override
		protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		protected void doRemove(byte[] key) throws StorageException {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		protected void doBatchRemove(List<byte[]> keys) throws StorageException {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		public Lock obtainLock(String name) {
			throw new UnsupportedOperationException();
		}
	}
}
