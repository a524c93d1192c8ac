package org.solmerio.engine.service.authentication;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Two parts: 1. name (cleartext), 2. hash (PBKDF2 with SHA-512, salt and
 * iteration count; entries stored before as a salted or unsalted single
 * SHA-512 pass still verify)
 */
public class HashedStoredPasswordAuthenticator extends AuthenticatorBase {

	/** Name (first) of the hashed stored password authenticator */
	public static final String AUTHENTICATOR_NAME = "HashedStored";

	/** The digest */
	private static MessageDigest digest = null;

	/**
	 * Separator of (password + salt) and the salt value.
	 */
	public static final String SALT_SEPARATOR = "_";

	/**
	 * The length of the salt in bytes, i.e. 256 Bit.
	 */
	public static final int SALT_LENGTH = 32;

	/** The number of PBKDF2 iterations for new authenticators. */
	public static final int ITERATIONS = 210000;

	/** Generates the salt */
	private static Random saltGenerator = null;

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		String[] authenticationParts = authentication.split(SALT_SEPARATOR);

		// if we are enrolled with the key derivation, the iteration count follows
		// the salt
		if (authenticationParts.length == 3) {
			return isEqual(authenticationParts[0], deriveKey(password, authenticationParts[1],
					Integer.parseInt(authenticationParts[2])));
		}
		// if we are enrolled with the salt method, we check if the hashes
		// match
		if (authenticationParts.length == 2) {
			String hash = authenticationParts[0];
			String salt = authenticationParts[1];
			return isEqual(hash, hash(password + salt));
		}
		// enroll with the old non salted method
		return isEqual(authentication, hash(password));
	}

	/** Compares the stored and the computed hash in constant time. */
	private static boolean isEqual(String storedHash, String hash) {
		return MessageDigest.isEqual(StringUtils.stringToBytes(storedHash), StringUtils.stringToBytes(hash));
	}

	/** Derives the hex encoded key of the password with PBKDF2 and SHA-512. */
	private static String deriveKey(String password, String salt, int iterations) {
		try {
			return StringUtils.encodeAsHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
					.generateSecret(new PBEKeySpec(password.toCharArray(), StringUtils.stringToBytes(salt),
							iterations, 512))
					.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new AssertionError("Each Java should come with PBKDF2WithHmacSHA512 installed!", e);
		}
	}

	/** Perform the actual hash */
	public static synchronized String hash(String password) {
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException e) {
				throw new AssertionError("Each Java should come with SHA-512 installed!");
			}
		}
		digest.reset();

		return StringUtils.encodeAsHex(digest.digest(StringUtils.stringToBytes(password)));
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsPasswordChanges() {
		return true;
	}

	/**
	 * Generates a hex encoded salt of the given length as via a secure random
	 * generator
	 */
	public static synchronized String generateSalt(int length) {
		if (saltGenerator == null) {
			saltGenerator = new SecureRandom();
		}
		byte[] saltBytes = new byte[length];
		saltGenerator.nextBytes(saltBytes);
		return StringUtils.encodeAsHex(saltBytes);
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(String newPassword) {
		String salt = generateSalt(SALT_LENGTH);
		String hash = deriveKey(newPassword, salt, ITERATIONS);
		return getAuthenticatorIdentifier() + IUserAuthenticator.SEPARATOR + hash + SALT_SEPARATOR + salt
				+ SALT_SEPARATOR + ITERATIONS;
	}

	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		// don't disclose any information
		return "anonymized";
	}
}
