/*
 * Checks that the version-43 blacklist migration turns one stored version-42 blacklist entry into
 * a blacklist commit. The test serializes a clone of the old info object, gives it the class name
 * that version 42 stored, and puts it into an input store together with a timestamp key. It then
 * runs the migration into an empty output store and reads the commit that lies on the main branch
 * at the entry's time, 1000. Finally it checks that commit's single event field by field.
 */
package com.melnevo.index.migration;

import static org.junit.Assert.assertEquals;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistInfo;

import org.junit.Test;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrates a stored blacklist entry of storage version 42 to a blacklist commit. */
public class MigrateVersion43BlacklistIndexTest {

	/** A stored blacklisting becomes an added event of the commit at its time on the main branch. */
	@Test
	public void testBlacklistInfoBecomesCommit() throws Exception {
		IStore input = new InMemoryStore();
		// renameClasses rewrites the clone's class name inside the serialized bytes to the old
		// stored name, so the migration reads the same bytes that version 42 wrote.
		byte[] storedInfo = MigrationUtils.renameClasses(
				StorageUtils.serialize(new MigrateV42FindingBlacklistInfo("finding-1", 1000, "alice", "tolerated")),
				new String[] { MigrateV42FindingBlacklistInfo.class.getName() },
				new String[] { "org.solmerio.engine.service.shared.data.FindingBlacklistInfo" });
		input.put(StringUtils.stringToBytes("finding-1"), storedInfo);
		// This extra key sits beside the finding entry, and the size check below shows that it
		// produces no second event.
		input.put(StringUtils.stringToBytes("last-change-timestamp-key"), new byte[] { 1 });

		IStore output = new InMemoryStore();
		// The migration reads from the input store and writes into the separate output store, so
		// the input is not modified in place.
		new MigrateVersion43BlacklistIndex().migrate(input, output);

		// The output is read through a compressing store at the commit named by the main branch
		// and timestamp 1000, which is the time passed to the stored info; the event therefore
		// lands in the commit of its own blacklisting time.
		IStore commitStore = new BranchCommitReadingStore(new CompressingStore(output),
				BranchedStoreUtils.createCommitName("##ext-main-branch##", 1000));
		FindingBlacklistCommit commit = (FindingBlacklistCommit) StorageUtils
				.deserialize(commitStore.get(StringUtils.stringToBytes("#-#commit#-#")));
		// Taking any one event is enough, because the next line requires that there is exactly
		// one.
		FindingBlacklistEvent event = CollectionUtils.getAny(commit.getBlacklistEvents());
		assertEquals(1, commit.getBlacklistEvents().size());
		assertEquals("finding-1", event.getFindingId());
		assertEquals(EFindingBlacklistUpdateType.ADD, event.getType());
		assertEquals("alice", event.getUser());
		assertEquals("tolerated", event.getBlacklistInfo().get().getRationale());
	}
}
