package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/** LDAP server description. */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 100)
public class LDAPServerDescription extends ServerDescriptionBase {

	/** see {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** The description text used to identify the option in the graphical user interface. */
	public static final String OPTION_DESCRIPTION = "LDAP Server";

	/** Hostname. */
	@AOptionFieldDescription(description = "The hostname of the LDAP server")
	public String hostname = "";

	/** Port. */
	@AOptionFieldDescription(description = "The port to be used. " +
			"Default ports are 389 for LDAP and 636 for LDAPS")
	public int port = 389;

	/** Use SSL. */
	@AOptionFieldDescription(description = "Whether to use SSL when connecting to the LDAP server")
	public boolean useSSL = false;

	/** Base dn for user searching. */
	@AOptionFieldDescription(description = "The base DN used for searching users")
	public String baseDN = "";

	/** Base dn for group searching. */
	@AOptionFieldDescription(description = "The base DN used for searching groups")
	public String groupsBaseDN = "";

	/** Attribute within the group entries that is used for the group. */
	@AOptionFieldDescription(description = "The LDAP attribute used for groups")
	public String groupAttribute = "cn";

	/** Bind DN (optional). */
	@AOptionFieldDescription(description = "The DN used for the initial bind (optional)")
	public String bindDN = "";

	/** Bind Password (optional). */
	@APasswordOption
	@AOptionFieldDescription(description = "The password used for the initial bind (optional)")
	public String bindPassword = "";

	/** Login attribute. */
	@AOptionFieldDescription(description = "The LDAP attribute for the login")
	public String loginAttribute = "sAMAccountName";

	/** Member uid. */
	@AOptionFieldDescription(description = "The LDAP attribute used to store group members")
	public String memberUid = "member";

	/** First name attribute. */
	@AOptionFieldDescription(description = "The LDAP attribute for the first name")
	public String firstNameAttribute = "givenName";

	/** Last name attribute. */
	@AOptionFieldDescription(description = "The LDAP attribute for the last name")
	public String lastNameAttribute = "sn";

	/** E-Mail attribute. */
	@AOptionFieldDescription(description = "The LDAP attribute for the email")
	public String emailAttribute = "mail";

	/** Automatic update schedule. */
	@AOptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = LDAPSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Base checks run first. The first error text found is returned, and null means the
		// description is valid.
		String superError = super.validate();
		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(loginAttribute)) {
			return "Login attribute missing!";
		}

		if (StringUtils.isEmpty(groupAttribute)) {
			return "Group attribute missing!";
		}

		try {
			// Any pool cached for this configuration is dropped first, so the check connects with
			// the current field values.
			LDAPUtils.removeConnectionPool(this);
			LDAPConnectionPool pool = LDAPUtils.getConnectionPool(this);
			// getEntry returns null when the DN does not exist, which is reported as a validation
			// error instead of an exception.
			SearchResultEntry userBaseDnEntry = pool.getEntry(this.baseDN);
			if (userBaseDnEntry == null) {
				return "User Base DN " + this.baseDN + " was not found.";
			}
			// The group base DN is checked only after the user base DN has been found.
			SearchResultEntry groupBaseDnEntry = pool.getEntry(this.groupsBaseDN);
			if (groupBaseDnEntry == null) {
				return "Group Base DN " + this.groupsBaseDN + " was not found.";
			}

		} catch (LDAPException lde) {
			// Connection and search failures become a validation message; they are not rethrown.
			return "Could not connect to the server: " + lde.toString();
		} finally {
			// The pool is removed again in every case, so validation leaves no pool behind.
			LDAPUtils.removeConnectionPool(this);
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// Only the hostname decides whether the description is considered empty.
		return StringUtils.isEmpty(hostname);
	}

	/** Returns the url of the server. */
	public String getUrl() {
		// The port does not follow the SSL flag. With useSSL true, the default 389 stays unless
		// port is set to 636.
		if (useSSL) {
			return "ldaps://"
					+ hostname
					+ ":"
					+ port;
		} else {
			return "ldap://"
					+ hostname
					+ ":"
					+ port;
		}
	}

	/** see {@link #getUrl()} */
	@Override
	public String toString() {
		return getUrl();
	}

	/**
	 * Creates and returns a key, which can be used to uniquely identify the configuration of a server. To reinit
	 * connection pool the generated key changes if any relevant field was changed. Every field of the description,
	 * which is used in
	 * {@link com.melnevo.core.authenticate.ldap.LDAPUtils#getConnectionPool(LDAPServerDescription)}
	 * is used.
	 */
	public String getConnectionPoolKey() {
		// Any field that getConnectionPool starts to use must also be appended here. Otherwise a
		// changed setting keeps reusing the old pool. Values are joined without separators.
		StringBuilder poolIdBuilder = new StringBuilder();
		poolIdBuilder.append(hostname);
		poolIdBuilder.append(port);
		poolIdBuilder.append(useSSL);
		poolIdBuilder.append(baseDN);
		poolIdBuilder.append(groupsBaseDN);
		poolIdBuilder.append(groupAttribute);
		poolIdBuilder.append(bindDN);
		poolIdBuilder.append(loginAttribute);
		poolIdBuilder.append(memberUid);
		poolIdBuilder.append(firstNameAttribute);
		poolIdBuilder.append(lastNameAttribute);
		poolIdBuilder.append(emailAttribute);
		poolIdBuilder.append(updateSchedule);
		// userServer comes from the base class and is part of the key like the fields above.
		poolIdBuilder.append(userServer);
		return poolIdBuilder.toString();
	}
}
