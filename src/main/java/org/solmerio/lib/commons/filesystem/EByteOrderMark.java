package org.solmerio.lib.commons.filesystem;

/** The byte order marks that may start a text file, with their encodings. */
public enum EByteOrderMark {

	/** UTF-8. */
	UTF8("UTF-8", 0xEF, 0xBB, 0xBF),

	/** UTF-32 big endian (checked before UTF-16, whose marks are prefixes). */
	UTF32_BIG_ENDIAN("UTF-32BE", 0x00, 0x00, 0xFE, 0xFF),

	/** UTF-32 little endian. */
	UTF32_LITTLE_ENDIAN("UTF-32LE", 0xFF, 0xFE, 0x00, 0x00),

	/** UTF-16 big endian. */
	UTF16_BIG_ENDIAN("UTF-16BE", 0xFE, 0xFF),

	/** UTF-16 little endian. */
	UTF16_LITTLE_ENDIAN("UTF-16LE", 0xFF, 0xFE);

	/** The name of the encoding. */
	private final String encoding;

	/** The bytes of the mark. */
	private final int[] bytes;

	/** Constructor. */
	EByteOrderMark(String encoding, int... bytes) {
		this.encoding = encoding;
		this.bytes = bytes;
	}

	/** Returns the name of the encoding. */
	public String getEncoding() {
		return encoding;
	}

	/** Returns the number of bytes of the mark. */
	public int getBOMLength() {
		return bytes.length;
	}

	/** Returns the mark the data starts with, or null if there is none. */
	public static EByteOrderMark determineBOM(byte[] data) {
		for (EByteOrderMark bom : values()) {
			if (bom.matches(data)) {
				return bom;
			}
		}
		return null;
	}

	/** Returns whether the data starts with this mark. */
	private boolean matches(byte[] data) {
		if (data.length < bytes.length) {
			return false;
		}
		for (int i = 0; i < bytes.length; i++) {
			if ((data[i] & 0xFF) != bytes[i]) {
				return false;
			}
		}
		return true;
	}
}
