package org.solmerio.lib.commons.digest;

import java.security.MessageDigest;
import java.util.Arrays;

import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.string.StringUtils;

/** The result of an MD5 digest, comparable by value. */
public class MD5Digest extends ByteArrayWrapper implements Comparable<MD5Digest> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor taking the digest bytes. */
	public MD5Digest(byte[] digest) {
		super(digest);
	}

	/** Constructor taking the digest of everything the digester was given so far. */
	public MD5Digest(MessageDigest digester) {
		this(digester.digest());
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MD5Digest other) {
		return Arrays.compare(getBytes(), other.getBytes());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return StringUtils.encodeAsHex(getBytes());
	}
}
