package org.solmerio.engine.service.authentication;

import static org.junit.Assert.assertEquals;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.junit.Test;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** The hourly {@link OutdatedSessionCleanupTrigger} on the sessions of logins, as the server joins them. */
public class OutdatedSessionCleanupTriggerTest {

	/** The session of a login without staying logged in still answers after the cleanup ran. */
	@Test
	public void testSessionOfLoginSurvivesCleanup() throws Exception {
		ServiceTestServer server = new ServiceTestServer();
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		try {
			assertEquals(200, server.call("POST", "login/", null, "{\"username\": \"alice\", \"password\": \"secret\"}")
					.status);
			OutdatedSessionCleanupTrigger trigger = new OutdatedSessionCleanupTrigger();
			trigger.init(null, server.storage, new SimpleLogger(), null, null, null, null, null);
			trigger.execute();
			assertEquals(200, server.call("GET", "user-groups/", null, null).status);
		} finally {
			CookieHandler.setDefault(null);
			server.stop();
		}
	}
}
