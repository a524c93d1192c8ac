package com.melnevo.service.admin.instance_comparison;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The projects of this server are compared with those of another server
 * through {@code instance-comparison} as the server joins it: with itself, the
 * analysed project has no differences; with a new server read as a remote
 * server, it stands only in the first one.
 */
public class InstanceComparisonServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** Compares this server with the server at the URL ("local" for itself); returns the result. */
	private static String compare(String url) throws Exception {
		return project.getServer().call("POST", "instance-comparison", "admin:admin",
				"{\"credentials1\": {\"melnevoUrl\": \"local\"}, "
				+ "\"credentials2\": {\"melnevoUrl\": \"" + url + "\", \"username\": \"admin\", \"apiToken\": \"admin\"}}")
				.body;
	}

	/** The project compared with itself has no differences; a new server does not have it. */
	@Test
	public void testInstanceComparison() throws Exception {
		String withItself = compare("local");
		assertTrue(withItself, withItself.contains("\"projectResults\":[{\"project\":\"p\",\"repositoryActivityDifferences\":[],"
				+ "\"metricValueDifferences\":[],\"findingCountDifferences\":[]}]"));

		LocalLockProvider lockProvider = new LocalLockProvider();
		MelnevoServiceTestServer other = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(lockProvider)), lockProvider, new LocalMessageBroker());
		try {
			String withNew = compare(other.getBaseUrl());
			assertTrue(withNew, withNew.contains("\"onlyInstance1Projects\":[\"p\"],\"onlyInstance2Projects\":[]"));
		} finally {
			other.stop();
		}
	}
}
