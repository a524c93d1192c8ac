package org.solmerio.engine.service.authentication;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils methods for dealing with security quests like generation of random
 * things.
 */
public class SecurityUtils {

	/** The identifier used for Basic authentication */
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/** The encoding to perform authentication in */
	private static final Charset AUTHENTICATION_DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

	/** The separator between username and password */
	/* package */static final String USERNAME_PASSWORD_SEPARATOR = ":";

	/** Use a single secure random instance. */
	private static final SecureRandom RANDOM = getSecureRandom();

	/** Create a secure random instance. */
	public static SecureRandom getSecureRandom() {
		try {
			return SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Standard secure random algorithm SAH1PRNG not found!", e);
		}
	}

	/** Create a random string of the given length */
	public static String getRandomString(int length) {
		CCSMAssert.isTrue(length > 0, "Length must be positive");

		byte[] randomBytes = new byte[length * 2];
		RANDOM.nextBytes(randomBytes);

		String encoded = Base64.encodeBase64URLSafeString(randomBytes);
		encoded = encoded.replaceAll("[_-]", "");

		if (encoded.length() < length) {
			// this can happen as we replaced characters
			return getRandomString(length);
		}

		encoded = encoded.substring(0, length);

		return encoded;
	}

	/**
	 * If the header represents a basic authentication header, return the provided
	 * credentials.
	 */
	public static Pair<String, String> getBasicAuthenticationCredentials(String authHeader) {

		if (authHeader != null && authHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {

			String userAndPass = StringUtils.stripPrefix(authHeader, BASIC_AUTHENTICATION_PREFIX);
			byte[] decoded = Base64.decodeBase64(userAndPass);

			return splitUsernameAndPassword(new String(decoded, AUTHENTICATION_DEFAULT_ENCODING));
		}

		return null;
	}

	/** Splits the given string into username and password */
	/* package */static Pair<String, String> splitUsernameAndPassword(String combined) {
		String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
		return new Pair<>(parts[0], parts[1]);
	}
}
