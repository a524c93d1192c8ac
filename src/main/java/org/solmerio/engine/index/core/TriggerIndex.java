package org.solmerio.engine.index.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the triggers of a project: the description of each block trigger by its name, and the
 * privileged triggers to run after each revision analysed in a given {@link EAnalysisState}.
 */
@AIndex(name = TriggerIndex.INDEX_NAME)
public class TriggerIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "triggers";

	/** The prefix of the keys of the block triggers. */
	private static final String TRIGGER_PREFIX = "trigger/";

	/** The prefix of the keys of the post revision analysis triggers. */
	private static final String POST_REVISION_PREFIX = "post-revision/";

	/** Constructor. */
	public TriggerIndex(IStore store) {
		super(store);
	}

	/** Returns the UTF-8 bytes of the given string. */
	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the given UTF-8 bytes. */
	private static String string(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Replaces all block triggers by the given pairs of name and description. */
	public void setTriggers(PairList<String, String> nameAndDescription) throws StorageException {
		store.removeByPrefix(bytes(TRIGGER_PREFIX));
		PairList<byte[], byte[]> values = new PairList<>();
		for (int i = 0; i < nameAndDescription.size(); i++) {
			values.add(bytes(TRIGGER_PREFIX + nameAndDescription.getFirst(i)), bytes(nameAndDescription.getSecond(i)));
		}
		store.put(values);
	}

	/** Returns the names and descriptions of all block triggers. */
	public PairList<String, String> getAllEntries() throws StorageException {
		PairList<String, String> result = new PairList<>();
		store.scan(bytes(TRIGGER_PREFIX), (key, value) -> {
			synchronized (result) {
				result.add(string(key).substring(TRIGGER_PREFIX.length()), string(value));
			}
		});
		return result;
	}

	/** Replaces all post revision analysis triggers. */
	public void setPostRevisionAnalysisTriggers(
			ListMap<EAnalysisState, Class<? extends PrivilegedTriggerBase>> triggers) throws StorageException {
		store.removeByPrefix(bytes(POST_REVISION_PREFIX));
		PairList<byte[], byte[]> values = new PairList<>();
		for (EAnalysisState state : triggers.getKeys()) {
			List<String> classNames = new ArrayList<>();
			for (Class<? extends PrivilegedTriggerBase> triggerClass : triggers.getCollection(state)) {
				classNames.add(triggerClass.getName());
			}
			values.add(bytes(POST_REVISION_PREFIX + state.name()), bytes(String.join("\n", classNames)));
		}
		store.put(values);
	}

	/** Returns the privileged triggers to run after each revision analysed in the given state. */
	public List<Class<? extends PrivilegedTriggerBase>> getPostRevisionAnalysisTriggers(EAnalysisState state)
			throws StorageException {
		List<Class<? extends PrivilegedTriggerBase>> result = new ArrayList<>();
		byte[] value = store.get(bytes(POST_REVISION_PREFIX + state.name()));
		if (value == null) {
			return result;
		}
		for (String className : string(value).split("\n")) {
			try {
				result.add(Class.forName(className).asSubclass(PrivilegedTriggerBase.class));
			} catch (ClassNotFoundException e) {
				throw new StorageException("Unknown post revision analysis trigger " + className, e);
			}
		}
		return result;
	}
}
