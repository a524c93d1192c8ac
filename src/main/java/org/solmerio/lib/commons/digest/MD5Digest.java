package org.solmerio.lib.commons.digest;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

import org.solmerio.lib.commons.string.StringUtils;

/** The result of an MD5 digest, comparable by value. */
public class MD5Digest implements Serializable, Comparable<MD5Digest> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The digest bytes. */
	private final byte[] digest;

	/** Constructor taking the digest of everything the digester was given so far. */
	public MD5Digest(MessageDigest digester) {
		this.digest = digester.digest();
	}

	/** Returns a copy of the digest bytes. */
	public byte[] getBytes() {
		return digest.clone();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MD5Digest && Arrays.equals(digest, ((MD5Digest) obj).digest);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MD5Digest other) {
		return Arrays.compare(digest, other.digest);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return StringUtils.encodeAsHex(digest);
	}
}
