/*
 * Checks a user's password against an LDAP server. The user's DN is resolved through LDAPUtils
 * from the configured server description and options. A fresh connection then binds as that DN
 * with the given password, and only a SUCCESS result code counts as a login. Every failure path
 * returns false rather than throwing, except StorageException, which propagates.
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

/**
 * LDAP user authentication adapter
 */
public class LDAPAuthenticator extends ToolAuthenticatorBase<LDAPServerDescription> {

	/** The identifier of this authenticator */
	public static final String IDENTIFIER = LDAPAuthenticator.class.getSimpleName();
	private static final Logger LOGGER = Logger.getLogger(LDAPAuthenticator.class);

	/** The constructor */
	public LDAPAuthenticator() {
		super(LOGGER, EAuthenticationTool.LDAP, LDAPServerDescription.class);
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		// Resolves to the simple class name, "LDAPAuthenticator".
		return IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean authenticate(NamedServer<LDAPServerDescription> server, User user, String password,
			ServerOptionIndex optionIndex) throws StorageException {
		LDAPConnection connection = null;
		try {
			String dn = LDAPUtils.getUserDN(server.getDescription(), user, server.getName(), optionIndex,
					new Log4jLoggerBridge(LOGGER));

			// When no DN is found for the user, no bind is tried and no connection is opened, so
			// the finally block has nothing to close.
			if (dn == null) {
				return false;
			}

			connection = LDAPUtils.createSingleConnection(server.getDescription());
			// The bind itself is the password check; the connection serves only this one bind.
			BindResult result = connection.bind(dn, password);
			return determineResultSuccess(result);
		} catch (LDAPException e) {
			// Any LDAPException from the DN lookup, the connection or the bind ends here as an
			// ordinary rejected login, logged as a warning.
			LOGGER.warn("LDAP login failed: " + e.toString(), e);
			return false;
		} finally {
			// Runs on every exit path, so each per-login connection is released even when the bind
			// throws.
			if (connection != null) {
				connection.close();
			}
		}
	}

	/** Determine whether the bind result indicates an error or success */
	private static boolean determineResultSuccess(BindResult result) {
		ResultCode resultCode = result.getResultCode();

		// Any other code is logged together with the full bind result and treated as a rejected
		// login.
		if (resultCode.equals(ResultCode.SUCCESS)) {
			return true;
		}

		LOGGER.warn("LDAP login failed: " + resultCode.toString() + "\n" + result.toString());
		return false;
	}

}
