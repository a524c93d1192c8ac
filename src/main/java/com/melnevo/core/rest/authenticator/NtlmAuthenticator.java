/*
 * Answers NTLM challenges for OkHttp by driving an Apache NTLMScheme through the handshake. Each
 * response carrying an NTLM WWW-Authenticate header is fed to the scheme, and the request is
 * retried with the Authorization header the scheme produces. The scheme object keeps handshake
 * state between calls, so one authenticator instance follows one handshake at a time.
 */
package com.melnevo.core.rest.authenticator;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;

/**
 * Authenticates with TFS server using the NTLM protocol.
 */
public class NtlmAuthenticator implements Authenticator {

    private static final String NTLM_AUTHENTICATION = "NTLM";

    private final Credentials ntCredentials;
    private NTLMScheme scheme = new NTLMScheme();

    public NtlmAuthenticator(String userName, String password) {
        String[] domainAndUsername = userName.split("\\\\", 2);
        String domain = "";
        String user = domainAndUsername[0];
        if (domainAndUsername.length == 2) {
            domain = domainAndUsername[0];
            user = domainAndUsername[1];
        }
        ntCredentials = new NTCredentials(user, password, null, domain);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        String challenge = response.header("WWW-Authenticate");
        if (challenge == null || !challenge.startsWith(NTLM_AUTHENTICATION)) {
            // Returning null tells OkHttp not to retry, so a missing or non-NTLM challenge ends
            // the authentication attempt.
            return null;
        }

        try {
            Header header = new BasicHeader("WWW-Authenticate", response.header("WWW-Authenticate"));
            scheme.processChallenge(header);
            String authenticatedHeader = scheme.authenticate(ntCredentials, null).getValue();
            if (scheme.isComplete()) {
                // Start with a fresh scheme for the next handshake
                scheme = new NTLMScheme();
            }
            return response.request().newBuilder()
                    .header("Authorization", authenticatedHeader).build();
        } catch (MalformedChallengeException | AuthenticationException e) {
            throw new IOException(e);
        }
    }
}
