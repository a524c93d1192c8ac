package org.solmerio.engine.service;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.LoginService;
import org.solmerio.engine.service.persistence.StoreStatisticsService;
import org.solmerio.engine.service.resource.ElementMetricService;
import org.solmerio.engine.service.resource.TokenElementService;

import com.melnevo.service.project.ProjectCreationService;

/**
 * Creates the engine and the product service bundles as the start does: every
 * service is registered once under its id and scope, with no colliding
 * prefixes, and requests are routed to the service that owns the prefix.
 */
public class ServiceRegistrationTest {

	/** Both bundles register their services and the authenticators without failing. */
	@Test
	public void testBundlesRegisterServices() throws Exception {
		new BundleContext(bundleInfo(BundleContext.class));
		new com.melnevo.service.BundleContext(bundleInfo(com.melnevo.service.BundleContext.class));
		// a second context (e.g. a second start in the same process) registers nothing twice
		new BundleContext(bundleInfo(BundleContext.class));

		ServiceRegistry registry = ServiceRegistry.getInstance();
		assertEquals(ProjectService.class, registry.findGlobalService("projects/proj").getSecond());
		assertEquals(LoginService.class, registry.findGlobalService("login/").getSecond());
		assertEquals(ProjectCreationService.class, registry.findGlobalService("create-project").getSecond());
		assertEquals(StoreStatisticsService.class, registry.findGlobalService("store-size").getSecond());
		assertEquals(StoreStatisticsService.class, registry.findProjectService("store-size").getSecond());
		assertEquals(TokenElementService.class, registry.findProjectService("content/src/A.java").getSecond());
		assertEquals(ElementMetricService.class, registry.findProjectService("metrics").getSecond());
		assertEquals(null, registry.findProjectService("projects"));
		assertEquals(true, AuthenticationManager.getInstance().isInitialized());
	}

	/** Returns the bundle of the package of the given bundle context class. */
	private static BundleInfo bundleInfo(Class<?> contextClass) throws Exception {
		File directory = new File(contextClass.getResource(contextClass.getSimpleName() + ".class").toURI())
				.getParentFile();
		return new BundleInfo(contextClass.getPackage().getName(), directory);
	}
}
