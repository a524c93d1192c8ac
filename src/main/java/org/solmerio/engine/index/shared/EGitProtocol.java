package org.solmerio.engine.index.shared;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.net.UrlUtils;

/** Supported git protocols. */
public enum EGitProtocol {
	FILE, HTTP, HTTPS, SSH, GIT;

	/** Returns the {@link EGitProtocol} of the URL, if it uses a known protocol. */
	public static Optional<EGitProtocol> fromUrl(String url) {
		try {
			URI location = UrlUtils.convertUriFromUrl(url);
			// The scheme is matched ignoring case; a scheme outside this enum gives an empty
			// result.
			return Optional.ofNullable(EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme()));
		} catch (URISyntaxException e) {
			// A URL that cannot be parsed gives an empty result instead of an exception.
			return Optional.empty();
		}
	}

	/** Returns the URL prefix of the protocol. */
	public String getUrlPrefix() {
		return name().toLowerCase() + "://";
	}
}
