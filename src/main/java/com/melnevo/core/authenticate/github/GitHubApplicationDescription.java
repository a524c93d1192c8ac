package com.melnevo.core.authenticate.github;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Server option: the GitHub application of this instance, used to access repositories (as app, with its
 * private key) and to log users in (with OAuth, with its client id and secret).
 */
@AOptionCategory(category = EOptionCategory.GITHUB, orderingHint = 100)
public class GitHubApplicationDescription implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The URL of public GitHub. */
	private static final String PUBLIC_GITHUB_URL = "https://github.com";

	/** The URL of the GitHub server. */
	@AOptionFieldDescription(description = "The URL of the GitHub server (https://github.com or the URL of a GitHub Enterprise server)")
	public String serverUrl = PUBLIC_GITHUB_URL;

	/** The id of the GitHub app. */
	@AOptionFieldDescription(description = "The id of the GitHub app")
	public String appId = "";

	/** The private key (PEM) of the GitHub app. */
	@APasswordOption
	@AMultilineOption
	@AOptionFieldDescription(description = "The private key of the GitHub app (PEM)")
	public String privateKey = "";

	/** The OAuth client id of the app. */
	@AOptionFieldDescription(description = "The OAuth client id of the GitHub app")
	public String clientId = "";

	/** The OAuth client secret of the app. */
	@APasswordOption
	@AOptionFieldDescription(description = "The OAuth client secret of the GitHub app")
	public String clientSecret = "";

	/** The secret with which GitHub signs its web hook calls; empty for unsigned calls. */
	@APasswordOption
	@AOptionFieldDescription(description = "The web hook secret of the GitHub app (optional)")
	public String webhookSecret = "";

	/** Whether users logging in with GitHub for the first time are created. */
	@AOptionFieldDescription(description = "Create users on their first login with GitHub")
	public boolean createUserOnFirstLogin = false;

	/** Whether the login page offers the login with GitHub. */
	@AOptionFieldDescription(description = "Offer the login with GitHub on the login page")
	public boolean useForSso = false;

	/** Returns whether the server is public GitHub (and not a GitHub Enterprise server). */
	public boolean isPublicGitHub() {
		return StringUtils.stripSuffix(serverUrl.trim(), "/").equalsIgnoreCase(PUBLIC_GITHUB_URL);
	}

	/** Returns the URL of the REST API of the server, ending with a slash. */
	public String getApiServer() {
		if (isPublicGitHub()) {
			return "https://api.github.com/";
		}
		return StringUtils.stripSuffix(serverUrl.trim(), "/") + "/api/v3/";
	}

	/**
	 * Returns the link to the OAuth login at GitHub; after the login, GitHub returns to the OAuth service with
	 * the target as state.
	 */
	public String buildRedirectionLink(String target) {
		return StringUtils.stripSuffix(serverUrl.trim(), "/") + "/login/oauth/authorize?client_id="
				+ URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&state="
				+ URLEncoder.encode(target, StandardCharsets.UTF_8);
	}

	/** Returns whether the app is configured. */
	public boolean isConfigured() {
		return !StringUtils.isEmpty(appId) || !StringUtils.isEmpty(clientId);
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (!serverUrl.trim().matches("https?://.+")) {
			return "The server URL must be an http(s) URL";
		}
		if (useForSso && (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret))) {
			return "The login with GitHub needs the client id and secret";
		}
		return null;
	}
}
