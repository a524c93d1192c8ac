package com.melnevo.index.simulink.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Stores meta info about Simulink models that have been found in the analyzed artifacts.
 */
public class SimulinkModelInfoIndex extends IndexBase {

	public static final String INDEX_NAME = "simulink-model-info";
	/** Separator byte between key parts in store keys. */
	private static final byte[] SEPARATOR = { 1 };
	/** Key prefix for storing the {@link SimulinkModelInfo}, with the uniform path as key. */
	private static final byte[] MODEL_INFO_KEY_PREFIX = { 2 };
	/** Key prefix for the model names, for reverse lookup from names to uniform path. */
	private static final byte[] MODEL_NAME_KEY_PREFIX = { 3 };
	/** Key prefix for the block IDs, for reverse lookup from block IDs to uniform path. */
	private static final byte[] BLOCK_ID_KEY_PREFIX = { 4 };

	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Old keys are removed first because a changed model name or block set would otherwise leave
	 * stale reverse-lookup keys. A null model (unparsable) therefore only clears the path.
	 */
	public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
		removeByUniformPaths(Collections.singletonList(uniformPath));
		if (model == null) {
			// broken model
			return;
		}
		SimulinkModelInfo info = new SimulinkModelInfo(model);

		PairList<byte[], byte[]> data = new PairList<>();
		data.add(makeModelInfoKey(uniformPath), StorageUtils.serialize(info));
		// The value is just a non-empty marker. Reverse lookups read the uniform path from the
		// key's tail.
		data.add(makeModelNameKey(uniformPath, info.getModelName()), SEPARATOR);
		for (String id : info.getBlockIds()) {
			data.add(makeBlockIdKey(uniformPath, id), SEPARATOR);
		}
		store.put(data);
	}

	public void removeByUniformPaths(List<String> uniformPaths) throws StorageException {
		List<byte[]> pathsToDelete = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// Removal needs the stored info to rebuild the name and block-ID keys. Paths without
			// stored info, such as never indexed or unparsable models, are skipped.
			SimulinkModelInfo modelInfo = loadModelInfo(uniformPath);
			if (modelInfo == null) {
				continue;
			}
			pathsToDelete.add(makeModelInfoKey(uniformPath));
			pathsToDelete.add(makeModelNameKey(uniformPath, modelInfo.getModelName()));
			pathsToDelete.addAll(CollectionUtils.map(modelInfo.getBlockIds(), id -> makeBlockIdKey(uniformPath, id)));
		}
		if (!pathsToDelete.isEmpty()) {
			store.remove(pathsToDelete);
		}
	}

	private SimulinkModelInfo loadModelInfo(String uniformPath) throws StorageException {
		return (SimulinkModelInfo) StorageUtils.deserialize(store.get(makeModelInfoKey(uniformPath)));
	}

	private static byte[] makeModelInfoKey(String uniformPath) {
		return ByteArrayUtils.concat(MODEL_INFO_KEY_PREFIX, StringUtils.stringToBytes(uniformPath));
	}

	/**
	 * Key layout is prefix byte 3, name bytes, separator byte 1, then path bytes. For example,
	 * name "ctrl" and path "a/ctrl.slx" give {3, "ctrl", 1, "a/ctrl.slx"}.
	 */
	private static byte[] makeModelNameKey(String uniformPath, String modelName) {
		return ByteArrayUtils.concat(MODEL_NAME_KEY_PREFIX, StringUtils.stringToBytes(modelName), SEPARATOR,
				StringUtils.stringToBytes(uniformPath));
	}

	private static byte[] makeBlockIdKey(String uniformPath, String blockId) {
		return ByteArrayUtils.concat(BLOCK_ID_KEY_PREFIX, StringUtils.stringToBytes(blockId), SEPARATOR,
				StringUtils.stringToBytes(uniformPath));
	}

	/** Find one or more models with the given name. */
	public List<String> getUniformPathsForModelName(String modelName) throws StorageException {
		// The scan prefix ends with the separator so that "ctrl" does not also match keys of a
		// model named "ctrl2".
		return scanUniformPathKeys(ByteArrayUtils.concat(MODEL_NAME_KEY_PREFIX, StringUtils.stringToBytes(modelName), SEPARATOR));
	}

	/**
	 * Gets the unique model uniform path for the given model name, delegates to logger and returns
	 * {@link Optional#empty()} if (1) no model that matches the given name is found or (2) multiple models
	 * named like this are found.
	 */
	public Optional<String> getUniqueUniformPathForModelName(String modelName, ILogger logger) throws StorageException {
		// Callers get a path only when exactly one model has this name. Zero or several matches
		// give empty after a warning.
		List<String> uniformPaths = getUniformPathsForModelName(modelName);
		if (uniformPaths.isEmpty()) {
			logger.warn("No model uniform path found for model name " + modelName);
			return Optional.empty();
		}
		if (uniformPaths.size() > 1) {
			logger.warn("Multiple model uniform paths found for model name " + modelName + ": " + uniformPaths);
			return Optional.empty();
		}
		return Optional.of(uniformPaths.get(0));
	}

	/** Find one or more models that contain the given block. */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		return scanUniformPathKeys(ByteArrayUtils.concat(BLOCK_ID_KEY_PREFIX, StringUtils.stringToBytes(blockId), SEPARATOR));
	}

	private List<String> scanUniformPathKeys(byte[] prefix) throws StorageException {
		List<String> result = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> {
			// Dropping the scan prefix (prefix byte, name or ID bytes, separator) leaves exactly
			// the uniform path bytes.
			result.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length)));
		});
		return result;
	}

}
