package com.melnevo.service;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.index.configuration.AnalysisTestUtils;

/**
 * A class rule that starts a {@link MelnevoServiceTestServer} before the
 * tests of a class and stops it after them: on a new in-memory storage only,
 * or with the project "p" on a temporary folder holding the given files,
 * created or also analysed by the workers.
 */
public class AnalysedProjectRule extends ExternalResource {

	/** What is set up beside the server. */
	private enum Setup {
		/** No project. */
		NONE,
		/** The project, with no workers. */
		CREATE,
		/** The project, analysed by the workers. */
		ANALYSE
	}

	/** The folder read by the connector of the project. */
	private final TemporaryFolder folder = new TemporaryFolder();

	/** What is set up beside the server. */
	private final Setup setup;

	/** The paths of the files in the folder, each followed by its content. */
	private final String[] pathsAndContents;

	/** The server, while the tests run. */
	private MelnevoServiceTestServer server;

	/** Constructor. */
	private AnalysedProjectRule(Setup setup, String... pathsAndContents) {
		this.setup = setup;
		this.pathsAndContents = pathsAndContents;
	}

	/** Returns a rule that starts the server with no project. */
	public static AnalysedProjectRule serverOnly() {
		return new AnalysedProjectRule(Setup.NONE);
	}

	/** Returns a rule that creates the project "p" on an empty folder (no workers run). */
	public static AnalysedProjectRule created() {
		return new AnalysedProjectRule(Setup.CREATE);
	}

	/**
	 * Returns a rule that writes the files (each path followed by its content)
	 * and analyses the project "p" on them, as
	 * {@link MelnevoServiceTestServer#analyseProject(File)} does.
	 */
	public static AnalysedProjectRule analysed(String... pathsAndContents) {
		return new AnalysedProjectRule(Setup.ANALYSE, pathsAndContents);
	}

	/** {@inheritDoc} */
	@Override
	protected void before() throws Throwable {
		folder.create();
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			AnalysisTestUtils.writeFile(folder.getRoot(), pathsAndContents[i], pathsAndContents[i + 1]);
		}
		if (setup == Setup.ANALYSE) {
			server = MelnevoServiceTestServer.analyseProject(folder.getRoot());
		} else if (setup == Setup.CREATE) {
			server = MelnevoServiceTestServer.createProject(folder.getRoot());
		} else {
			LocalLockProvider lockProvider = new LocalLockProvider();
			server = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
					new InMemoryStorageSystem(lockProvider)), lockProvider, new LocalMessageBroker());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void after() {
		try {
			if (server != null) {
				server.stop();
			}
		} catch (Exception e) {
			throw new AssertionError("The server did not stop", e);
		} finally {
			folder.delete();
		}
	}

	/** Returns the server. */
	public MelnevoServiceTestServer getServer() {
		return server;
	}

	/** Returns the folder read by the connector of the project. */
	public File getFolder() {
		return folder.getRoot();
	}
}
