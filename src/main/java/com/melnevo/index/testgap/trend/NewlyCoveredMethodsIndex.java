package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index storing lists of covered methods for a branch and a partition in a project
 * which have not been covered in any of the previous commits on that branch.
 */
@AIndex(name = NewlyCoveredMethodsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class NewlyCoveredMethodsIndex extends SerializationBasedValueIndexBase<ArrayList<MethodLocation>>
		implements IRollbackableIndex, IProjectIndex {

	/** ID of the index. */
	public static final String INDEX_NAME = "newly-covered-methods";

	/** Separator used in the key between branch, timestamp, partition and digest. */
	private static final String KEY_SEPARATOR = "#!#";

	/**
	 * Full-argument constructor.
	 */
	public NewlyCoveredMethodsIndex(IStore store) {
		super(store);
	}

	/**
	 * Generates a suitable key for this index
	 */
	private static String makeKey(CommitDescriptor commit, String partition, byte[] suffix) {
		// Key layout is branch, decimal timestamp, partition and hex digest, joined by the
		// separator. The digest lets several lists for one commit and partition sit under separate
		// keys. An identical list maps to the same key and overwrites it.
		return commit.getBranchName() + KEY_SEPARATOR + commit.getTimestamp() + KEY_SEPARATOR + partition
				+ KEY_SEPARATOR + StringUtils.encodeAsHex(suffix);
	}

	/**
	 * Stores a list of newly covered methods for a given branch, timestamp and partition.
	 */
	public void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition, List<MethodLocation> newlyCoveredMethods)
			throws StorageException {
		MessageDigest md5 = Digester.getMD5();
		// The digest depends on list order, so the same methods in a different order give a
		// different key. An empty list is still stored.
		newlyCoveredMethods.forEach(method -> md5.update(StringUtils.stringToBytes(method.toString())));
		byte[] suffix = md5.digest();
		setValue(makeKey(commit, partition, suffix), new ArrayList<>(newlyCoveredMethods));
	}

	/**
	 * Obtains all newly covered method locations stored for any of the given partitions
	 * for the given branch and timestamp
	 */
	public Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit,
														List<String> partitions) throws StorageException {
		// The prefix ends with the separator, so only this branch and exact timestamp match.
		String prefix = commit.getBranchName() + KEY_SEPARATOR + commit.getTimestamp() + KEY_SEPARATOR;
		Set<String> partitionSet = new HashSet<>(partitions);
		Set<MethodLocation> result = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// The partition is the text between the prefix and the next separator. A partition
				// name containing the separator would be cut short.
				String partition = StringUtils.bytesToString(key).substring(prefix.length()).split(KEY_SEPARATOR, 2)[0];
				if (partitionSet.contains(partition) && value != null) {
					result.addAll(byteArrayToValue(value));
				}
			}
		};
		store.scan(prefix, callback);
		// Exceptions raised inside the callback are held during the scan and rethrown here.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Performs a rollback of this index.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		ArrayList<byte[]> toDelete = new ArrayList<>();
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			long timestamp = branchAndTimestamp.getValue();
			// Scanning starts at the timestamp after the kept one, so entries written at that
			// timestamp stay.
			byte[] beginKey = StringUtils.stringToBytes(branch + KEY_SEPARATOR + (timestamp + 1) + KEY_SEPARATOR);
			// Scanning ends right after the last key of this branch.
			byte[] endKey = StringUtils.stringToBytes(branch + KEY_SEPARATOR);
			endKey[endKey.length - 1]++;
			KeyCollectingCallback callback = new KeyCollectingCallback(toDelete);
			store.scanKeys(beginKey, endKey, callback);
		}
		// Keys from all branches are collected first and removed in a single call.
		store.remove(toDelete);
	}
}
