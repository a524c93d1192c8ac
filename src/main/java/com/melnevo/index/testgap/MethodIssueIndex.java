package com.melnevo.index.testgap;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Index of the issues each method was changed for, keyed by the method key of the {@link MethodInfoIndex}. */
@AIndex(name = MethodIssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIssueIndex extends SerializationBasedValueIndexBase<MethodIssueMapping> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "tga-method-issue";

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/** Returns the methods changed for the given issue, each with the timestamp of its last change for it. */
	public Map<MethodLocation, Long> getMappingForIssueId(String issueId) throws StorageException {
		Map<MethodLocation, Long> result = new HashMap<>();
		for (Pair<String, MethodIssueMapping> entry : getAllEntries()) {
			Long timestamp = entry.getSecond().getCommitTimestampForIssueId(issueId);
			if (timestamp != null) {
				result.put(new MethodLocation(MethodInfoIndex.getUniformPath(entry.getFirst()),
						MethodInfoIndex.getRegion(entry.getFirst())), timestamp);
			}
		}
		return result;
	}
}
