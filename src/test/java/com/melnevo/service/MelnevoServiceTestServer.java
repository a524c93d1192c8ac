package com.melnevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.index.configuration.AnalysisTestUtils;

/**
 * The engine's and the product's service bundles on Jetty as the server joins
 * them, over the global indexes of the index bundle, with the users of
 * {@link ServiceTestServer}.
 */
public class MelnevoServiceTestServer extends ServiceTestServer {

	/** The lock provider of the server. */
	public final LocalLockProvider lockProvider;

	/** The message broker of the server. */
	public final LocalMessageBroker messageBroker;

	/** Starts the server on the given storage. */
	public MelnevoServiceTestServer(IStorageSystemProvider provider, LocalLockProvider lockProvider,
			LocalMessageBroker messageBroker) throws Exception {
		super(registerIndexBundleGlobalIndexes(provider), lockProvider, messageBroker);
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		File bundleClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("com.melnevo.service", bundleClasses));
	}

	/**
	 * Registers the global indexes of the index bundle in the global schema, as
	 * its bundle context does; returns the storage.
	 */
	private static IStorageSystemProvider registerIndexBundleGlobalIndexes(IStorageSystemProvider provider)
			throws Exception {
		File indexBundleClasses = new File(
				com.melnevo.index.BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(new BundleInfo("com.melnevo.index", indexBundleClasses)));
		return provider;
	}

	/**
	 * Starts the server on a new in-memory storage, stores the Java profile
	 * "Java" and creates the project "p" with a file-system connector on the
	 * folder through the {@code create-project} service (no workers run).
	 */
	public static MelnevoServiceTestServer createProject(File folder) throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		MelnevoServiceTestServer server = new MelnevoServiceTestServer(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)), lockProvider,
				new LocalMessageBroker());
		AnalysisTestUtils.registerAnalyses();
		IndexUtils.openAnalysisProfileIndex(server.storage).setValue("Java", AnalysisTestUtils.createJavaProfile("Java"));
		Response created = server.call("PUT", "create-project", "admin:admin", AnalysisTestUtils.projectJson(folder, "Java"));
		assertEquals(200, created.status);
		assertTrue(created.body, created.body.contains("success"));
		return server;
	}

	/**
	 * Creates the project as {@link #createProject(File)} does, starts the
	 * workers and waits until the metrics of {@code src/A.java} answer and the
	 * repository log lists the import commit.
	 */
	public static MelnevoServiceTestServer analyseProject(File folder) throws Exception {
		MelnevoServiceTestServer server = createProject(folder);
		AnalysisTestUtils.startWorkers(server.storage, server.lockProvider, server.messageBroker);
		for (int i = 0; i < 240 && (server.call("GET", "p/p/metrics/src/A.java", "admin:admin", null).status != 200
				|| !server.call("GET", "p/p/repository-log-range", "admin:admin", null).body.contains("\"commit\"")); i++) {
			Thread.sleep(500);
		}
		return server;
	}
}
