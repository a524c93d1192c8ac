/*
 * Converts between strings and the modified UTF-8 of serialization streams, each char becoming one
 * to three bytes. Decoding picks the form from the lead byte's high bits; encoding picks it from
 * the char's value.
 */
package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Encodes and decodes the modified UTF-8 of Java serialization streams. */
/* package */ class ModifiedUtf8 {

	/** Decodes the bytes. */
	/* package */ static String decode(byte[] bytes) throws IOException {
		StringBuilder result = new StringBuilder(bytes.length);
		for (int i = 0; i < bytes.length;) {
			int b = bytes[i++] & 0xFF;
			if (b < 0x80) {
				result.append((char) b);
			} else if ((b & 0xE0) == 0xC0 && i < bytes.length) {
				// Two-byte form, e.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				result.append((char) (((b & 0x1F) << 6) | (bytes[i++] & 0x3F)));
			} else if ((b & 0xF0) == 0xE0 && i + 1 < bytes.length) {
				result.append((char) (((b & 0x0F) << 12) | ((bytes[i] & 0x3F) << 6) | (bytes[i + 1] & 0x3F)));
				i += 2;
			} else {
				// Reached for any other lead byte, or when the array ends before the form's last
				// byte.
				throw new IOException("Invalid modified UTF-8 data");
			}
		}
		return result.toString();
	}

	/** Encodes the text. */
	/* package */ static byte[] encode(String text) {
		ByteArrayOutputStream result = new ByteArrayOutputStream(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Char 0 is left out here, so it is written in two bytes, 0xC0 0x80.
			if (c >= 0x01 && c < 0x80) {
				result.write(c);
			} else if (c < 0x800) {
				result.write(0xC0 | (c >> 6));
				result.write(0x80 | (c & 0x3F));
			} else {
				result.write(0xE0 | (c >> 12));
				result.write(0x80 | ((c >> 6) & 0x3F));
				result.write(0x80 | (c & 0x3F));
			}
		}
		return result.toByteArray();
	}
}
