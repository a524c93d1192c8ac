/*
 * Checks a user's password by POSTing it as the JSON body {"value": password} to the Crowd
 * server's usermanagement authentication endpoint. The HTTP client signs in with the application
 * name and password stored in the server option. Only status 200 counts as a successful login. Any
 * other status returns false, and an IO or URI error also returns false after a warning is logged.
 * The base class gets the logger, the CROWD tool and the description class through the
 * constructor, and chooses the server that is passed to authenticate.
 */
package com.melnevo.core.authenticate.crowd;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.JsonObject;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;

/**
 * Authenticates users with the password check of a Crowd server's REST API, as the application of the
 * server option.
 */
public class CrowdAuthenticator extends ToolAuthenticatorBase<CrowdServerDescription> {

	/** The identifier of the authenticator. */
	public static final String IDENTIFIER = CrowdAuthenticator.class.getSimpleName();

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(CrowdAuthenticator.class);

	/** Constructor. */
	public CrowdAuthenticator() {
		// The base class needs the tool and the description class to find this authenticator's
		// server options.
		super(LOGGER, EAuthenticationTool.CROWD, CrowdServerDescription.class);
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		// This is the simple class name, "CrowdAuthenticator".
		return IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean authenticate(NamedServer<CrowdServerDescription> server, User user, String password,
			ServerOptionIndex optionIndex) {
		CrowdServerDescription description = server.getDescription();
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		// AuthScope.ANY makes the client answer any host's authentication challenge with the
		// application credentials.
		credentials.setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(description.applicationName, description.applicationPassword));
		JsonObject body = new JsonObject();
		body.addProperty("value", password);
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build()) {
			// ensureEndsWith adds the slash only when it is missing, so a url ending in "/crowd"
			// or "/crowd/" gives ".../crowd/rest/usermanagement/1/authentication". URIBuilder also
			// encodes the username parameter.
			URI uri = new URIBuilder(StringUtils.ensureEndsWith(description.url, "/")
					+ "rest/usermanagement/1/authentication").addParameter("username", user.getUsername()).build();
			HttpPost request = new HttpPost(uri);
			request.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
			request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
			try (CloseableHttpResponse response = client.execute(request)) {
				// Every status other than 200 counts as a failed login.
				return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			}
		} catch (IOException | URISyntaxException e) {
			LOGGER.warn("Crowd login for user " + user + " on " + server.getName() + " failed: " + e.getMessage(), e);
			// A connection or URI failure counts as a failed login instead of being passed to the
			// caller.
			return false;
		}
	}
}
