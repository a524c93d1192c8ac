package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * Compression of stored values with LZ4. A compressed value is the length of
 * the original value (4 bytes) followed by the LZ4 block.
 */
public class LZ4Utils {

	/** Length of the header holding the original length. */
	private static final int HEADER_LENGTH = Integer.BYTES;

	/** The compressor. */
	private static final LZ4Compressor COMPRESSOR = LZ4Factory.fastestInstance().fastCompressor();

	/** The decompressor. */
	private static final LZ4FastDecompressor DECOMPRESSOR = LZ4Factory.fastestInstance().fastDecompressor();

	/** Compresses the value. */
	public static byte[] compress(byte[] value) {
		byte[] buffer = new byte[HEADER_LENGTH + COMPRESSOR.maxCompressedLength(value.length)];
		ByteBuffer.wrap(buffer).putInt(value.length);
		int length = COMPRESSOR.compress(value, 0, value.length, buffer, HEADER_LENGTH);
		byte[] result = new byte[HEADER_LENGTH + length];
		System.arraycopy(buffer, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Decompresses a value created by {@link #compress(byte[])}.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not a compressed value.
	 */
	public static byte[] decompress(byte[] compressed) {
		if (compressed.length < HEADER_LENGTH) {
			throw new IllegalArgumentException("Value is too short to be compressed: " + compressed.length + " bytes");
		}
		int length = ByteBuffer.wrap(compressed).getInt();
		if (length < 0) {
			throw new IllegalArgumentException("Invalid length of compressed value: " + length);
		}
		try {
			byte[] result = new byte[length];
			DECOMPRESSOR.decompress(compressed, HEADER_LENGTH, result, 0, length);
			return result;
		} catch (LZ4Exception e) {
			throw new IllegalArgumentException("Corrupt compressed value", e);
		}
	}
}
