package org.solmerio.engine.service.authentication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The check of stored passwords at login by {@link HashedStoredPasswordAuthenticator}. */
public class HashedStoredPasswordAuthenticatorTest {

	/**
	 * A new password is stored as a salted key of many iterations, not a single SHA-512 pass; it
	 * verifies, as do entries stored before as a salted or unsalted single pass.
	 */
	@Test
	public void testNewAndStoredHashesVerify() {
		HashedStoredPasswordAuthenticator authenticator = new HashedStoredPasswordAuthenticator();
		String stored = authenticator.generateNewAuthenticator("secret").split(IUserAuthenticator.SEPARATOR, 2)[1];
		String[] parts = stored.split(HashedStoredPasswordAuthenticator.SALT_SEPARATOR);
		assertNotEquals(HashedStoredPasswordAuthenticator.hash("secret" + parts[1]), parts[0]);
		assertTrue(authenticator.authenticate(null, "secret", stored, null));
		assertFalse(authenticator.authenticate(null, "wrong", stored, null));
		assertTrue(authenticator.authenticate(null, "secret", HashedStoredPasswordAuthenticator.hash("secretab") + "_ab", null));
		assertTrue(authenticator.authenticate(null, "secret", HashedStoredPasswordAuthenticator.hash("secret"), null));
	}
}
