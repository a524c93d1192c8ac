/*
 * Reads every serialized blacklist entry from the input store except the hidden key and groups the
 * entries by their own timestamp. It then writes each group as one commit of a single chain on the
 * main branch in a compressing view of the output. The class names inside the serialized bytes are
 * swapped to the local clone classes before reading and swapped back after writing.
 * extractBlacklistInfos runs first, and migrate then visits timestamps in ascending order, so each
 * commit's parent is the commit written just before it.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42EFindingBlacklistUpdateType;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistCommit;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistEvent;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistInfo;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the findings blacklist index from version 42 to 43. These changes add a few classes but do not really
 * change them. Also blacklisting to branches was added where all existing entries are migrated to the main branch.
 */
public class MigrateVersion43BlacklistIndex implements IBatchStorageMigrator {

	/** Key of the hidden entry that is skipped during migration. */
	private static final String HIDDEN_KEY = "last-change-timestamp-key";
	/**
	 * Every commit stores its single serialized value under this same key, inside its own commit
	 * view.
	 */
	private static final byte[] COMMIT_KEY = StringUtils.stringToBytes("#-#commit#-#");

	/**
	 * Passed together with ORIGINAL_CLASS_NAMES as a from/to pair in both directions, so both
	 * arrays must keep the same length and the same order.
	 */
	private static final String[] CLONED_CLASS_NAMES = { MigrateV42FindingBlacklistInfo.class.getName(),
			MigrateV42CommitDescriptor.class.getName(), MigrateV42FindingBlacklistCommit.class.getName(),
			MigrateV42FindingBlacklistEvent.class.getName(), MigrateV42CommitAssociatedObjectBase.class.getName(),
			MigrateV42EFindingBlacklistUpdateType.class.getName() };
	private static final String[] ORIGINAL_CLASS_NAMES = { "org.solmerio.engine.service.shared.data.FindingBlacklistInfo",
			"org.solmerio.engine.index.shared.CommitDescriptor", "com.melnevo.index.blacklisting.FindingBlacklistCommit",
			"com.melnevo.index.blacklisting.FindingBlacklistEvent",
			"org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
			"com.melnevo.index.blacklisting.EFindingBlacklistUpdateType" };

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V43;
	}

	@Override
	public void migrate(IStore input, IStore output) throws StorageException {
		ListMap<Long, MigrateV42FindingBlacklistInfo> blacklistInfos = extractBlacklistInfos(input);

		output = new CompressingStore(output);
		// Stays null for the first commit only, so the earliest timestamp starts the chain with no
		// parent.
		byte[] parentCommitName = null;
		// Ascending order builds a linear history: timestamps 300, 100 and 200 become commits 100
		// (no parent), 200 (parent 100) and 300 (parent 200).
		for (Long timestamp : CollectionUtils.sort(blacklistInfos.getKeys())) {
			byte[] commitName = BranchedStoreUtils.createCommitName("##ext-main-branch##", timestamp);
			IStore branchedInsertStore = new BranchCommitInsertingStore(output, commitName, parentCommitName);
			parentCommitName = commitName;

			// All entries that share a timestamp become events of one commit.
			byte[] value = createFindingsBlacklistCommit(timestamp, blacklistInfos.getCollection(timestamp));
			branchedInsertStore.put(COMMIT_KEY, value);
		}
	}

	/** Create and serialize a new {@link FindingBlacklistCommit} */
	private static byte[] createFindingsBlacklistCommit(Long timestamp, List<MigrateV42FindingBlacklistInfo> blacklists)
			throws StorageException {
		List<MigrateV42FindingBlacklistEvent> events = new ArrayList<>();
		for (MigrateV42FindingBlacklistInfo info : blacklists) {
			// Every existing entry is turned into an "added" event that carries the entry itself
			// and its user.
			events.add(MigrateV42FindingBlacklistEvent.createAddedEvent(info.getFindingId(), info, info.getUser(),
					null));
		}

		MigrateV42CommitDescriptor commitDescriptor = new MigrateV42CommitDescriptor(
				"##ext-main-branch##", timestamp);
		MigrateV42FindingBlacklistCommit findingBlacklistCommit = new MigrateV42FindingBlacklistCommit(
				commitDescriptor, events);

		// The commit is serialized with the clone class names, which are then renamed to the
		// original names stored in the new index.
		return MigrationUtils
				.renameClasses(StorageUtils.serialize(findingBlacklistCommit), CLONED_CLASS_NAMES, ORIGINAL_CLASS_NAMES);
	}

	/** Extract and deserialize all existing blacklist infos. */
	private static ListMap<Long, MigrateV42FindingBlacklistInfo> extractBlacklistInfos(IStore input)
			throws StorageException {
		ListMap<Long, MigrateV42FindingBlacklistInfo> blackListInfos = new ListMap<>();
		for (byte[] key : StorageUtils.listKeys(input)) {
			// Keys are compared as strings, so only this one key is skipped.
			if (StringUtils.bytesToString(key).equals(HIDDEN_KEY)) {
				continue;
			}
			// Renaming before deserializing lets the bytes resolve to the clone class.
			byte[] rawFindingsBlacklistInfo = MigrationUtils
					.renameClasses(input.get(key), ORIGINAL_CLASS_NAMES, CLONED_CLASS_NAMES);
			MigrateV42FindingBlacklistInfo blacklistInfo = StorageUtils.deserialize(rawFindingsBlacklistInfo);
			// Entries are grouped by the timestamp inside each value, not by their key, and
			// entries that share a timestamp are all kept.
			blackListInfos.add(blacklistInfo.getTimestamp(), blacklistInfo);
		}
		return blackListInfos;
	}
}
