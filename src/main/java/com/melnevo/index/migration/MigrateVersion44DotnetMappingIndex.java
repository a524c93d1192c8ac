package com.melnevo.index.migration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/** Migrates the dotnet mapping index to version 44. */
public class MigrateVersion44DotnetMappingIndex implements IBatchStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V44;
	}

	@Override
	public void migrate(IStore input, IStore output) throws StorageException {
		// Both sides are wrapped, so migrateValue sees uncompressed bytes and its result is
		// compressed on write.
		input = new CompressingStore(input);
		output = new CompressingStore(output);

		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(input);
		List<Pair<String, Long>> parsedKeys = CollectionUtils.map(commitKeys,
				BranchedStoreUtils::parseCommitKey);
		// sort commits by timestamp to have a chronological history in the new index
		Collections.sort(parsedKeys, Comparator.comparing(ImmutablePair::getSecond));
		for (Pair<String, Long> parsedKey : parsedKeys) {
			byte[] commitName = BranchedStoreUtils.createCommitName(parsedKey.getFirst(), parsedKey.getSecond());
			// Commit names and parent links are taken over unchanged, so the output keeps the
			// input's commit graph.
			BranchCommitInfo commit = BranchedStoreUtils.readCommit(commitName, input);
			BranchCommitReadingStore readView = new BranchCommitReadingStore(input, commitName);
			BranchCommitInsertingStore writeView = new BranchCommitInsertingStore(output, commitName,
					commit.getParentCommitName());
			migrateAndCopyStoreForSingleCommit(readView, writeView);
		}
	}

	/**
	 * Copies all entries from the given read view to the given write view. This task cannot be handled by a simple
	 * copy as it involves migrating the values and to allow to retry, the writeView might already contain some of the
	 * data that was to be copied in the same commit. Thus, we just make sure each entry ends up in a copy of its state
	 * in the readView by adding the change to the write view, that is necessary to achieve that.
	 */
	private static void migrateAndCopyStoreForSingleCommit(BranchCommitReadingStore readView,
			BranchCommitInsertingStore writeView) throws StorageException {
		// Snapshot of what a previous, possibly interrupted run already wrote for this commit;
		// this makes a rerun converge to the same result.
		Map<ByteArrayWrapper, byte[]> existingValues = new HashMap<>();
		writeView.scan(new byte[0], (key, value) -> existingValues.put(new ByteArrayWrapper(key), value));

		PairList<byte[], byte[]> valuesToInsert = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				try {
					// Removing the key here leaves in the map only keys that the read view does
					// not have.
					byte[] existingValue = existingValues.remove(new ByteArrayWrapper(key));
					byte[] newValue = migrateValue(value);
					// A missing key gives null, which never equals a migrated value, so it is
					// inserted; identical values are not rewritten.
					if (!Arrays.equals(existingValue, newValue)) {
						valuesToInsert.add(key, newValue);
					}
				} catch (IOException e) {
					throw new StorageException(e);
				}
			}
		};
		readView.scan(new byte[0], callback);
		// Exceptions cannot leave the scan callback directly, so they are collected there and
		// rethrown here.
		callback.throwCaughtException();

		if (!valuesToInsert.isEmpty()) {
			writeView.put(valuesToInsert);
		}
		// Keys only in the write view are deleted so the commit ends up matching the read view
		// exactly.
		if (!existingValues.isEmpty()) {
			writeView.remove(CollectionUtils.map(existingValues.keySet(), ByteArrayWrapper::getBytes));
		}
	}

	/**
	 * Migrates a value of the dotnet mapping index by extracting the uniform path and start and end line from the
	 * serialized java object and writing them out as a binary serialized value.
	 */
	private static byte[] migrateValue(byte[] value) throws IOException {
		SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
		// Only the first root entity is used; the value is expected to hold a single serialized
		// object.
		SerializedObject root = (SerializedObject) entityPool.getRootEntities().get(0);

		int uniformPathHandle = (int) root.getFieldValue("uniformPath");
		String uniformPath = entityPool.getEntity(uniformPathHandle, SerializedStringObject.class).getValue();
		int regionHandle = (int) root.getFieldValue("region");
		SerializedObject region = entityPool.getEntity(regionHandle, SerializedObject.class);

		// Field values are indexed in serialized order, and Java serialization sorts primitive
		// fields by name, so "end" is at 0 and "start" at 1.
		int start = (int) region.getFieldSet(0).getValue(1);
		int end = (int) region.getFieldSet(0).getValue(0);

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				// Layout: writeUTF length-prefixed string, then two 4-byte ints. Example:
				// "a/b.cs", 3, 7 gives 2 + 6 + 4 + 4 = 16 bytes. Paths over 65535 encoded bytes
				// throw an IOException.
				dos.writeUTF(uniformPath);
				dos.writeInt(start);
				dos.writeInt(end);
				dos.flush();
				return baos.toByteArray();
			}
		}
	}
}
