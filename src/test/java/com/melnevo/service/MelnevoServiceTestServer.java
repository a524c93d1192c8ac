package com.melnevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.index.configuration.AnalysisTestUtils;

/**
 * The engine's and the product's service bundles on Jetty as the server joins
 * them, with the users of {@link ServiceTestServer}.
 */
public class MelnevoServiceTestServer extends ServiceTestServer {

	/** Starts the server on the given storage. */
	public MelnevoServiceTestServer(IStorageSystemProvider provider, LocalLockProvider lockProvider,
			LocalMessageBroker messageBroker) throws Exception {
		super(provider, lockProvider, messageBroker);
		File bundleClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("com.melnevo.service", bundleClasses));
	}

	/**
	 * Starts the server on a new in-memory storage, stores the Java profile
	 * "Java", creates the project "p" with a file-system connector on the folder
	 * through the {@code create-project} service, starts the workers and waits
	 * until the metrics of {@code src/A.java} answer.
	 */
	public static MelnevoServiceTestServer analyseProject(File folder) throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		MelnevoServiceTestServer server = new MelnevoServiceTestServer(storage, lockProvider, messageBroker);
		AnalysisTestUtils.registerAnalyses();
		IndexUtils.openAnalysisProfileIndex(storage).setValue("Java", AnalysisTestUtils.createJavaProfile("Java"));
		Response created = server.call("PUT", "create-project", "admin:admin", AnalysisTestUtils.projectJson(folder, "Java"));
		assertEquals(200, created.status);
		assertTrue(created.body, created.body.contains("success"));
		AnalysisTestUtils.startWorkers(storage, lockProvider, messageBroker);
		for (int i = 0; i < 240 && server.call("GET", "p/p/metrics/src/A.java", "admin:admin", null).status != 200; i++) {
			Thread.sleep(500);
		}
		return server;
	}
}
