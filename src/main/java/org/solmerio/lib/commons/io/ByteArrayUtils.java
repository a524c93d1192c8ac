package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.OptionalLong;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Utility methods for byte arrays. */
public class ByteArrayUtils {

	/** The bytes every ZIP file starts with ("PK\3\4"). */
	private static final byte[] ZIP_MAGIC_BYTES = { 'P', 'K', 3, 4 };

	/** Size of the buffers used for compression. */
	private static final int BUFFER_SIZE = 4096;

	/** Returns the 8 bytes of the value (big endian). */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Returns the 4 bytes of the value (big endian). */
	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/** Returns the value of the 8 bytes (big endian). */
	public static long byteArrayToLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}

	/** Returns the value of the 4 bytes (big endian). */
	public static int byteArrayToInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	/** Returns the value of the 8 bytes (big endian), or empty for null. */
	public static OptionalLong byteArrayToOptionalLong(byte[] bytes) {
		if (bytes == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(byteArrayToLong(bytes));
	}

	/** Returns the arrays joined in order. */
	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/**
	 * Returns whether the first array comes before the second in lexicographic
	 * order, comparing bytes as unsigned (0..255) or signed values.
	 */
	public static boolean isLess(byte[] first, byte[] second, boolean unsigned) {
		int length = Math.min(first.length, second.length);
		for (int i = 0; i < length; i++) {
			int a = first[i];
			int b = second[i];
			if (unsigned) {
				a &= 0xFF;
				b &= 0xFF;
			}
			if (a != b) {
				return a < b;
			}
		}
		return first.length < second.length;
	}

	/** Returns the first index at or after the start where the pattern occurs in the data, or -1. */
	public static int indexOf(byte[] pattern, byte[] data, int startIndex) {
		outer: for (int i = startIndex; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Returns whether the data starts like a ZIP file. */
	public static boolean startsWithZipMagicBytes(byte[] data) {
		return data.length >= ZIP_MAGIC_BYTES.length && indexOf(ZIP_MAGIC_BYTES, data, 0) == 0;
	}

	/** Compresses the data (zlib/deflate). */
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		while (!deflater.finished()) {
			result.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return result.toByteArray();
	}

	/** Decompresses data written by {@link #compress(byte[])}. */
	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Compressed data is truncated");
				}
				result.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IOException("Invalid compressed data: " + e.getMessage(), e);
		} finally {
			inflater.end();
		}
		return result.toByteArray();
	}
}
