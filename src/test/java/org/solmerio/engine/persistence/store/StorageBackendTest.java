package org.solmerio.engine.persistence.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystem;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs the same put/get/scan/remove checks on each storage backend that database.type offers. */
@RunWith(Parameterized.class)
public class StorageBackendTest {

	/** The backend: MEMORY, LEVELDB or ROCKSDB. */
	private final String backend;

	/** Directory of the persistent backends. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Constructor. */
	public StorageBackendTest(String backend) {
		this.backend = backend;
	}

	/** Returns the backends. */
	@Parameters(name = "{0}")
	public static List<Object[]> backends() {
		return Arrays.asList(new Object[] { "MEMORY" }, new Object[] { "LEVELDB" }, new Object[] { "ROCKSDB" });
	}

	/** Opens the provider as DatabaseConfiguration does for the backend. */
	private IStorageSystemProvider openProvider(File dir) throws StorageException {
		switch (backend) {
		case "LEVELDB":
			return new PartitionedStorageSystemProvider(new LevelDBStorageSystem(dir, 8));
		case "ROCKSDB":
			return new PartitionedStorageSystemProvider(new RocksDBStorageSystem(dir, 8));
		default:
			return new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		}
	}

	/** Returns the bytes of the string. */
	private static byte[] b(String text) {
		return StringUtils.stringToBytes(text);
	}

	/** Returns the keys a scan delivers, in order. */
	private static List<String> scanKeys(IStore store, String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scan(b(prefix), (key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}

	/** Put, get, prefix and range scans (end exclusive), removal, partitions and reopening. */
	@Test
	public void putGetScanRemove() throws Exception {
		File dir = folder.newFolder();
		IStorageSystemProvider provider = openProvider(dir);
		IStore store = provider.openStorageSystem("p1").openStore("s");
		PairList<byte[], byte[]> entries = new PairList<>();
		for (String key : new String[] { "b", "a", "ab", "a1" }) {
			entries.add(b(key), b("v" + key));
		}
		store.put(entries);

		assertArrayEquals(b("vab"), store.get(b("ab")));
		assertNull(store.get(Arrays.asList(b("a"), b("x"))).get(1));
		assertEquals(Arrays.asList("a", "a1", "ab"), scanKeys(store, "a"));
		List<String> range = new ArrayList<>();
		store.scan(b("a1"), b("b"), (key, value) -> range.add(StringUtils.bytesToString(key)));
		assertEquals(Arrays.asList("a1", "ab"), range);

		IStore otherPartition = provider.openStorageSystem("p2").openStore("s");
		assertNull(otherPartition.get(b("a")));
		otherPartition.put(b("a"), b("other"));

		store.removeByPrefix(b("a"));
		assertEquals(Arrays.asList("b"), scanKeys(store, ""));
		assertArrayEquals(b("other"), otherPartition.get(b("a")));

		provider.removeStorageSystem("p2");
		assertNull(provider.openStorageSystem("p2").openStore("s").get(b("a")));

		if (!backend.equals("MEMORY")) {
			provider.close();
			provider = openProvider(dir);
			assertArrayEquals(b("vb"), provider.openStorageSystem("p1").openStore("s").get(b("b")));
		}
		provider.close();
	}
}
