package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores whether a method was executed.
 */
@AIndex(
		name = ExecutedMethodIndex.INDEX_NAME,
		options = {
				EStorageOption.NO_ROLLBACK
		}
)
public class ExecutedMethodIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "executed-methods";

	/** Constructor */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/** Marks the given methods as "executed" */
	public void addExecutedMethods(List<AssociatedMethodInfo> infos) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		// The stored byte is only a marker. Lookups check whether a key is present, not what it
		// holds.
		infos.forEach(info -> keysValues.add(makeKey(info.getUniformPath(), info), new byte[]{0}));
		store.putWithStrings(keysValues);
	}

	/** Marks the given method as "executed" */
	public void addExecutedMethod(AssociatedMethodInfo info) throws StorageException {
		addExecutedMethods(Collections.singletonList(info));
	}

	/** Checks whether the given method info was found to be executed */
	public boolean isMethodExecuted(AssociatedMethodInfo info) throws StorageException {
		List<String> keys = new ArrayList<>();
		keys.add(makeKey(info.getUniformPath(), info));
		// The cross annotation keys are checked too. A stored value under any of these keys counts
		// the method as executed.
		keys.addAll(info.getCrossAnnotationKeys());
		// Missing keys come back as null.
		return store.getWithStrings(keys).stream().anyMatch(value -> value != null);
	}

	/** Returns the key for "uniformPath" and "info". */
	public static String makeKey(String uniformPath, MethodInfo info) {
		// The method hash is part of the key. When getHash returns a different value, earlier
		// entries no longer match.
		String[] parts = new String[] { uniformPath, info.getMethodName(), info.getHash() };
		return StringUtils.concat(parts, "#!#");
	}

}
