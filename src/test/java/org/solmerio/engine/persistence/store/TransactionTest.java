package org.solmerio.engine.persistence.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Batch writes through the transaction layer reach the storage only on commit; rollback drops them. */
public class TransactionTest {

	/** Commit and rollback of batched puts and removals. */
	@Test
	public void batchCommitAndRollback() throws StorageException {
		IStorageSystemProvider provider = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IStore raw = provider.openStorageSystem("p").openStore("s");
		raw.put(b("old"), b("0"));
		TransactionHandler handler = new TransactionHandler();
		IStore store = handler.decorate(provider).openStorageSystem("p").openStore("s");

		PairList<byte[], byte[]> batch = new PairList<>();
		batch.add(b("x"), b("1"));
		batch.add(b("y"), b("2"));
		store.put(batch);
		store.remove(b("old"));
		assertArrayEquals(b("1"), store.get(b("x")));
		assertNull(store.get(b("old")));
		assertNull(raw.get(b("x")));

		handler.commit();
		assertArrayEquals(b("2"), raw.get(b("y")));
		assertNull(raw.get(b("old")));

		store.put(b("z"), b("3"));
		handler.rollback();
		assertNull(store.get(b("z")));
		assertNull(raw.get(b("z")));
	}

	/** Returns the bytes of the text. */
	private static byte[] b(String text) {
		return StringUtils.stringToBytes(text);
	}
}
