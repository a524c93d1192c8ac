/*
 * Wraps another store so that values written through put are LZ4-compressed and values read back
 * through get or scan are decompressed, while keys pass through unchanged. Reads decompress one
 * value at a time. Scans wrap the caller's callback in an exception-keeping callback, so a corrupt
 * value stops delivery of later entries and is rethrown as StorageException once the delegate's
 * scan returns.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/** Store that compresses the values it writes and decompresses those it reads (LZ4). Keys stay as they are. */
public class CompressingStore extends DelegatingStore {

	/** Constructor. */
	public CompressingStore(IStore store) {
		super(store);
	}

	/** Returns the decompressed value or <code>null</code>. */
	private static byte[] decompress(byte[] value) throws StorageException {
		// A null value means the key is missing; it is passed through so get still returns null
		// rather than failing in decompression.
		if (value == null) {
			return null;
		}
		try {
			return LZ4Utils.decompress(value);
		} catch (IllegalArgumentException e) {
			// LZ4Utils signals too-short, negative-length or corrupt data as
			// IllegalArgumentException; wrapping it gives callers the store's checked exception.
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return decompress(super.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// The result keeps the delegate's order, one entry per key, with null kept for missing
		// keys.
		List<byte[]> result = new ArrayList<>();
		for (byte[] value : super.get(keys)) {
			result.add(decompress(value));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// The stored form is a 4-byte original length plus the LZ4 block, so a 10-byte value
		// becomes 4 bytes plus its block.
		super.put(key, LZ4Utils.compress(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		super.put(keysValues.mapSecond(LZ4Utils::compress));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		ExceptionHandlingKeyValueCallbackBase decompressingCallback = decompressing(callback);
		super.scan(beginKey, endKey, decompressingCallback);
		// This must run after the scan returns; without it a decompression failure inside the
		// callback would be swallowed and the caller would just see fewer entries.
		decompressingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		ExceptionHandlingKeyValueCallbackBase decompressingCallback = decompressing(callback);
		super.scan(prefix, decompressingCallback);
		decompressingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		ExceptionHandlingKeyValueCallbackBase decompressingCallback = decompressing(callback);
		super.scan(prefixes, decompressingCallback);
		decompressingCallback.throwCaughtException();
	}

	/** Returns a callback that hands on the decompressed values to the given one. */
	private static ExceptionHandlingKeyValueCallbackBase decompressing(IKeyValueCallback callback) {
		return new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				callback.callback(key, decompress(value));
			}
		};
	}
}
