package org.solmerio.engine.persistence.store.hist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Branched and historized reads and their rollback, through schema, access options and store views. */
public class HistoryAccessTest {

	/** The partition. */
	private final SchemaAwareStorageSystem storageSystem;

	/** Constructor: a partition with a branched and a historized store. */
	public HistoryAccessTest() throws StorageException {
		InMemoryStorageSystem partition = new InMemoryStorageSystem(null);
		IndexSchema schema = new IndexSchema();
		schema.addEntry("branched", MetaIndex.class, EStorageOption.BRANCHED, EStorageOption.COMPRESSED);
		schema.addEntry("historized", MetaIndex.class, EStorageOption.HISTORIZED);
		schema.save(partition);
		storageSystem = new SchemaAwareStorageSystem(partition);
	}

	/** Opens the store with the access option. */
	private ConvenientStore open(String name, HistoryAccessOption option) throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		return new ConvenientStore(schema.applyStoreOptions(schema.getEntry(name), storageSystem.openStore(name),
				false, option));
	}

	/** Returns the value of the key as string or null. */
	private static String get(ConvenientStore store, String key) throws StorageException {
		byte[] value = store.getWithString(key);
		return value == null ? null : StringUtils.bytesToString(value);
	}

	/** Returns the keys a scan of the store delivers. */
	private static List<String> keys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}

	/** Commits on branches are read at their state, with parents, tomb stones and deduplicated values. */
	@Test
	public void branchedReadsAndRollback() throws StorageException {
		String longValue = "a value longer than a digest, stored once";
		PairList<String, byte[]> first = new PairList<>();
		first.add("a", StringUtils.stringToBytes("1"));
		first.add("b", StringUtils.stringToBytes(longValue));
		open("branched", HistoryAccessOption.readHeadWriteTimestamp("master", 10)).putWithStrings(first);
		ConvenientStore second = open("branched", HistoryAccessOption.readHeadWriteTimestamp("master", 20));
		second.putWithString("a", StringUtils.stringToBytes("2"));
		second.removeWithString("b");
		HistoryAccessOption feature = HistoryAccessOption.readHeadWriteTimestamp("feature", 15);
		feature.setExplicitParentCommit("master", 12);
		open("branched", feature).putWithString("c", StringUtils.stringToBytes("3"));

		ConvenientStore masterAt15 = open("branched", HistoryAccessOption.readTimestamp("master", 15));
		assertEquals("1", get(masterAt15, "a"));
		assertEquals(longValue, get(masterAt15, "b"));
		ConvenientStore masterHead = open("branched", HistoryAccessOption.readHead("master"));
		assertEquals("2", get(masterHead, "a"));
		assertNull(get(masterHead, "b"));
		assertEquals(List.of("a"), keys(masterHead));
		assertEquals(List.of("a", "b", "c"), keys(open("branched", HistoryAccessOption.readHead("feature"))));
		assertNull(get(open("branched", HistoryAccessOption.readTimestamp("master", 5)), "a"));

		open("branched", HistoryAccessOption.readHead("master")).putWithString("d", StringUtils.stringToBytes("4"));
		assertEquals(List.of("a", "d"), keys(open("branched", HistoryAccessOption.readHead("master"))));

		StoreRollbackUtils.performRollback(storageSystem, Collections.singletonMap("master", 10L));
		masterHead = open("branched", HistoryAccessOption.readHead("master"));
		assertEquals("1", get(masterHead, "a"));
		assertEquals(longValue, get(masterHead, "b"));
	}

	/** Versions are read at their time, listed as history, and newer ones are rolled back. */
	@Test
	public void historizedReadsAndRollback() throws StorageException {
		open("historized", HistoryAccessOption.readHeadWriteTimestampUnbranched(10)).putWithString("k",
				StringUtils.stringToBytes("v1"));
		open("historized", HistoryAccessOption.readHeadWriteTimestampUnbranched(20)).putWithString("k",
				StringUtils.stringToBytes("v2"));
		open("historized", HistoryAccessOption.readHeadWriteTimestampUnbranched(30)).removeWithString("k");

		assertEquals("v1", get(open("historized", HistoryAccessOption.readTimestampUnbranched(15)), "k"));
		assertNull(get(open("historized", null), "k"));
		PairList<Long, byte[]> history = HistorizationUtils.queryHistory(StringUtils.stringToBytes("k"), 0,
				Long.MAX_VALUE, storageSystem.openStore("historized"), storageSystem.getSchema().getEntry("historized"));
		assertEquals(List.of(10L, 20L, 30L), history.extractFirstList());
		assertArrayEquals(StringUtils.stringToBytes("v2"), history.getSecond(1));
		assertNull(history.getSecond(2));

		StoreRollbackUtils.performRollback(storageSystem, Collections.singletonMap("master", 20L));
		assertEquals("v2", get(open("historized", null), "k"));
	}
}
