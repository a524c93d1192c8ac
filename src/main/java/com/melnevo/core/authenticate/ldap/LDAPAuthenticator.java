/*
 * Authenticates a user against a configured LDAP server by finding the user's DN and then binding
 * with the supplied password. The constructor registers the LDAP tool and its server description
 * type with the base class. authenticate looks up the DN through LDAPUtils, opens a single
 * connection, binds, and lets determineResultSuccess turn the bind result code into true or false.
 * A missing DN or any LDAPException yields false instead of an exception, and the finally block
 * closes the connection whenever one was opened.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;

/** Ldap login service that is used for ldap authentication. */
public class LDAPAuthenticator extends ToolAuthenticatorBase<LDAPServerDescription> {

	/** Identifier. */
	public static final String IDENTIFIER = LDAPAuthenticator.class.getSimpleName();

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(LDAPAuthenticator.class);

	/** Constructor */
	public LDAPAuthenticator() {
		super(LOGGER, EAuthenticationTool.LDAP, LDAPServerDescription.class);
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean authenticate(NamedServer<LDAPServerDescription> server, User user, String password,
								   ServerOptionIndex optionIndex) throws StorageException {

		// Declared outside the try so the finally block can reach it; it stays null when the
		// method returns before connecting.
		LDAPConnection connection = null;
		try {
			String dn = LDAPUtils.getUserDN(server.getDescription(), user, server.getName(),
					optionIndex, new Log4jLoggerBridge(LOGGER));
			// Without a DN there is nothing to bind as, so the login fails before any connection
			// is opened.
			if (dn == null) {
				return false;
			}

			connection = LDAPUtils.createSingleConnection(server.getDescription());
			BindResult result = connection.bind(dn, password);

			return determineResultSuccess(result);
		} catch (LDAPException lde) {
			// Any LDAPException from the lookup, the connection or the bind is logged and reported
			// as a failed login, so callers only ever see a boolean.
			LOGGER.warn("LDAP login for user " + user + " on " + server + " failed: " + lde.toString(), lde);
			return false;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Creates and returns success of an specified ldap bind result.
	 *
	 * @param result the bind result
	 * @return the success status
	 */
	private static boolean determineResultSuccess(BindResult result) {
		ResultCode resultCode = result.getResultCode();
		// Only SUCCESS counts; every other result code is logged with the full result and rejects
		// the login.
		if (resultCode.equals(ResultCode.SUCCESS)) {
			return true;
		} else {
			LOGGER.warn("LDAP login failed: " + resultCode.toString() + "\n" + result.toString());
			return false;
		}
	}
}
