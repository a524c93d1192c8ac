package org.solmerio.lib.commons.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.solmerio.lib.commons.string.StringUtils;

/** Creates MD5 and SHA-1 digests. */
public class Digester {

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		return getDigest("MD5");
	}

	/** Returns a new message digest of the algorithm (which every JVM has). */
	private static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Every JVM provides " + algorithm, e);
		}
	}

	/** Returns the MD5 digest of the bytes. */
	public static byte[] createBinaryMD5Digest(byte[] data) {
		return getMD5().digest(data);
	}

	/** Returns the SHA-1 digest of the bytes. */
	public static byte[] createBinarySHA1Digest(byte[] data) {
		return getDigest("SHA-1").digest(data);
	}

	/** Returns the MD5 digest of the bytes as hex string. */
	public static String createMD5Digest(byte[] data) {
		return StringUtils.encodeAsHex(createBinaryMD5Digest(data));
	}

	/** Returns the MD5 digest of the UTF-8 text as hex string. */
	public static String createMD5Digest(String text) {
		return createMD5Digest(StringUtils.stringToBytes(text));
	}

	/** Returns the MD5 digest of the strings (in iteration order) as hex string. */
	public static String createMD5Digest(Collection<String> texts) {
		MessageDigest digest = getMD5();
		for (String text : texts) {
			digest.update(StringUtils.stringToBytes(text));
		}
		return StringUtils.encodeAsHex(digest.digest());
	}
}
