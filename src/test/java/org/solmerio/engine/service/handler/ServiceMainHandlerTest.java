package org.solmerio.engine.service.handler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.LoginService;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;

import com.melnevo.service.webhook.GitHubApplicationWebHookService;

/**
 * Calls services through the {@link ServiceMainHandler} on a Jetty server over
 * an in-memory storage: routing of global and project paths, the scope of a
 * service, authentication and permission refusals, parameter errors
 * answered as bad requests, and the headers handed to services.
 */
public class ServiceMainHandlerTest {

	/** The server. */
	private static ServiceTestServer server;

	/** Starts the server with the administrator, a user without roles and a project. */
	@BeforeClass
	public static void startServer() throws Exception {
		GlobalSchemaRegistry registry = GlobalSchemaRegistry.getInstance();
		registry.registerIndex("users", UserIndex.class);
		registry.registerIndex("user-groups", UserGroupIndex.class);
		registry.registerIndex("sessions", SessionIndex.class);
		registry.registerIndex("access-keys", AccessKeyIndex.class);
		registry.registerIndex("permissions", PermissionIndex.class);
		registry.registerIndex(ProjectIndex.NAME, ProjectIndex.class);
		registry.registerIndex("service-log", ServiceLogIndex.class);
		registry.registerIndex("critical-event-log", CriticalEventLogIndex.class);
		registry.registerIndex("service-load", ServiceLoadIndex.class);
		registry.registerIndex("user-last-activity", UserLastActivityIndex.class);
		registry.registerIndex("project-user-activity", ProjectUserActivityIndex.class);

		PartitionedStorageSystemProvider provider = new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(null));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(provider);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		PermissionIndex.initializePermissionCache(messageBroker);
		AuthenticationManager.getInstance().registerAuthenticator(HashedStoredPasswordAuthenticator.class);
		ServiceTestServer.storeUsers(global);
		global.openGlobalIndex(ProjectIndex.class, null).setValue("proj", new ProjectInfo("proj", "proj"));

		File testClasses = new File(ServiceMainHandlerTest.class.getResource("ServiceMainHandlerTest.class").toURI())
				.getParentFile();
		ServiceRegistry.getInstance().findAndRegisterServices(new BundleInfo("test", testClasses));
		ServiceRegistry.getInstance().registerGlobalService("github-hook", GitHubApplicationWebHookService.class);

		server = new ServiceTestServer(provider, new LocalLockProvider(), messageBroker, null);
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** Global paths name the service, project paths the project first; unknown ones are not found. */
	@Test
	public void testRoutingAndScope() throws Exception {
		assertEquals(200, call("test-global/x", "admin:admin"));
		assertEquals(404, call("test-unknown", "admin:admin"));
		assertEquals(404, call("test-project", "admin:admin"));
		assertEquals(404, call("p/unknown/test-project", "admin:admin"));
		assertEquals(404, call("p/proj/test-global", "admin:admin"));
	}

	/** Calls without valid credentials or without the permission to view the project are refused. */
	@Test
	public void testAuthenticationAndPermissionRefusals() throws Exception {
		assertEquals(401, call("test-global", null));
		assertEquals(401, call("test-global", "alice:secret"));
		assertEquals(200, call("test-global", "alice:key"));
		assertEquals(401, call("p/proj/test-project", "alice:key"));
	}

	/** Malformed parameters and payloads are answered as bad requests. */
	@Test
	public void testParameterErrorsAreBadRequests() throws Exception {
		assertEquals(200, call("test-global?n=3&t=main:5", "admin:admin"));
		assertEquals(400, call("test-global?n=three", "admin:admin"));
		assertEquals(400, call("test-global?t=main:yesterday", "admin:admin"));
		assertEquals(200, post("test-global", "{\"username\": \"bob\"}"));
		assertEquals(400, post("test-global", "{\"username\": "));
	}

	/** The GitHub application's webhook finds its event header, whose name the handler receives in any case. */
	@Test
	public void testWebHookEventHeader() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "github-hook").openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("X-GitHub-Event", "ping");
		connection.setDoOutput(true);
		connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, connection.getResponseCode());
	}

	/** Calls the path with the basic authentication credentials (may be null) and returns the status. */
	private static int call(String path, String credentials) throws Exception {
		return server.call("GET", path, credentials, null).status;
	}

	/** Posts the JSON content to the path as administrator and returns the status. */
	private static int post(String path, String json) throws Exception {
		return server.call("POST", path, "admin:admin", json).status;
	}

	/** A global test service reading a number, a commit and (when posted) login credentials. */
	@ASolmeRioService(id = "test-global", scope = ESolmeRioServiceScope.GLOBAL)
	public static class GlobalService extends SolmeRioServiceBase {

		/** {@inheritDoc} */
		@Override
		public HttpResult process(HttpQuery query) throws ServiceException {
			query.getIntParameter("n", 0);
			parseCommit(query.getStringParameter("t"), "main", 0);
			if (query.getMethod() == EHttpMethod.POST) {
				parseObjectFromHttpWithNullCheck(query, LoginService.Credentials.class);
			}
			return SUCCESS;
		}
	}

	/** A project test service. */
	@ASolmeRioService(id = "test-project", scopes = ESolmeRioServiceScope.PROJECT)
	public static class ProjectService extends SolmeRioServiceBase {

		/** {@inheritDoc} */
		@Override
		public HttpResult process(HttpQuery query) {
			return SUCCESS;
		}
	}
}
