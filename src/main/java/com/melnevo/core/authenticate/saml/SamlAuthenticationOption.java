package com.melnevo.core.authenticate.saml;

import java.util.Optional;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Server option (one per identity provider): a SAML 2.0 identity provider that the login page offers with
 * a link to its single sign-on URL.
 */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 400)
public class SamlAuthenticationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the login on the login page. */
	@AOptionFieldDescription(description = "The name shown on the login page, e.g. 'Login with Company SSO'")
	public String displayName = "";

	/** The single sign-on URL of the identity provider. */
	@AOptionFieldDescription(description = "The single sign-on URL of the identity provider")
	public String singleSignOnUrl = "";

	/** Returns the link of the login on the login page; empty if no URL is configured. */
	public Optional<String> buildRedirectionLink() {
		if (StringUtils.isEmpty(singleSignOnUrl)) {
			return Optional.empty();
		}
		return Optional.of(singleSignOnUrl);
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (!StringUtils.isEmpty(singleSignOnUrl) && !singleSignOnUrl.matches("https?://.+")) {
			return "The single sign-on URL must be an http(s) URL";
		}
		return null;
	}
}
