package com.melnevo.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer.Response;

import com.melnevo.service.MelnevoServiceTestServer;

/** The users through the {@code users} service as the server joins it. */
public class UserServiceTest {

	/** The list of all users shows no stored password hash, as a single user shows none. */
	@Test
	public void testUserListHidesPasswordHashes() throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		MelnevoServiceTestServer server = new MelnevoServiceTestServer(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)), lockProvider,
				new LocalMessageBroker());
		try {
			Response list = server.call("GET", "users/", "admin:admin", null);
			assertEquals(200, list.status);
			assertTrue(list.body, list.body.contains("alice") && list.body.contains("HashedStored:anonymized"));
			assertFalse(list.body, list.body.replace("HashedStored:anonymized", "").contains("HashedStored:"));
		} finally {
			server.stop();
		}
	}
}
