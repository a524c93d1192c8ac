package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index keeps a list of all {@link ExternalAnalysisGroup}s and
 * {@link ExternalFindingsDescription}s in the global external storage.
 */
@AIndex(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "external-findings-groups-descriptions";

	/** The prefix for group keys. */
	public static final String GROUP_PREFIX = "group:";

	/** The prefix for finding descriptions. */
	public static final String DESCRIPTION_PREFIX = "description:";

	/** Constructor. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	/**
	 * Group keys are "group:" plus the name, so "Foo" becomes "group:Foo". Groups and descriptions
	 * share one store and are told apart only by this prefix. A null name raises a
	 * StorageException instead of producing a key.
	 */
	private static String deriveGroupKey(String name) throws StorageException {
		if (name == null) {
			throw new StorageException("Finding group has no name.");
		}
		return GROUP_PREFIX.concat(name);
	}

	/** Gets all configured external analyses groups. */
	public List<ExternalAnalysisGroup> getGroups() throws StorageException {
		List<ExternalAnalysisGroup> result = new ArrayList<>();
		// The scan only visits keys starting with "group:", so description entries are never
		// returned here. The lock guards the shared ArrayList in case the store invokes the
		// callback from more than one thread.
		store.scan(GROUP_PREFIX, new IKeyValueCallback() {

			@Override
			public void callback(byte[] key, byte[] value) {
				synchronized (result) {
					try {
						// Entries that fail to deserialize are skipped silently, so the result can
						// be shorter than the number of stored groups.
						result.add(StorageUtils.deserialize(value));
					} catch (StorageException e) {
						// ignore for listing
					}
				}
			}
		});
		return result;
	}

	/**
	 * Gets a group identified by given name or <code>null</code> if it doesn't
	 * exist.
	 */
	public ExternalAnalysisGroup getGroup(String name) throws StorageException {
		// A null name throws rather than returning null. Null is returned only for a name with no
		// stored entry.
		return StorageUtils.deserialize(store.getWithString(deriveGroupKey(name)));
	}

	/** Stores the given groups. */
	public void storeGroups(List<ExternalAnalysisGroup> groups) throws IOException, StorageException {
		// All groups are written in a single put. A group without a name throws here, before
		// anything is written.
		PairList<byte[], byte[]> byteKeysValues = new PairList<>(groups.size());
		for (ExternalAnalysisGroup group : groups) {
			String key = deriveGroupKey(group.getGroupName());
			byteKeysValues.add(StringUtils.stringToBytes(key), SerializationUtils.serializeToByteArray(group));
		}

		store.put(byteKeysValues);
	}

	/** Deletes the group identified by given name. */
	public void deleteGroup(String name) throws StorageException {
		store.removeWithString(deriveGroupKey(name));
	}

	/**
	 * Description keys are "description:" plus the type id, so "X" becomes "description:X". A null
	 * type id throws.
	 */
	private static String deriveDescriptionKey(String typeId) throws StorageException {
		if (typeId == null) {
			throw new StorageException("Finding group has no name.");
		}
		return DESCRIPTION_PREFIX.concat(typeId);
	}

	/** Gets all stored finding descriptions. */
	public List<ExternalFindingsDescription> getDescriptions() throws StorageException {
		List<ExternalFindingsDescription> result = new ArrayList<>();
		store.scan(DESCRIPTION_PREFIX, new IKeyValueCallback() {

			@Override
			public void callback(byte[] key, byte[] value) {
				synchronized (result) {
					try {
						result.add(StorageUtils.deserialize(value));
					} catch (StorageException e) {
						// ignore for listing
					}
				}
			}
		});
		return result;
	}

	/** Gets the description for the given id or <code>null</code> if it doesn't exist. */
	public ExternalFindingsDescription getDescription(String typeId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(deriveDescriptionKey(typeId)));
	}

	/** Stores the given descriptions, replacing any existing description with the same type id. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions)
			throws StorageException, IOException {
		// Entries are collected first and written in one put, so a missing type id aborts before
		// any description is stored.
		PairList<byte[], byte[]> byteKeysValues = new PairList<>();
		for (ExternalFindingsDescription description : descriptions) {
			String key = deriveDescriptionKey(description.getTypeId());
			byteKeysValues.add(StringUtils.stringToBytes(key), SerializationUtils.serializeToByteArray(description));
		}

		store.put(byteKeysValues);
	}

	/** Deletes the description identified by given type id. */
	public void deleteDescription(String typeId) throws StorageException {
		store.removeWithString(deriveDescriptionKey(typeId));
	}
}
