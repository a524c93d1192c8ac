package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The aggregated metric values of the files and directories of a project, by uniform path. */
@AIndex(name = "metrics-dir", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MetricDirectoryIndex extends SerializationBasedValueIndexBase<MetricDirectoryEntry>
		implements IProjectIndex {

	/** Constructor. */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}

	/** Returns the paths starting with the given prefix. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(prefix).extractFirstList();
	}

	/** Returns the entries whose path starts with the prefix but not with the other prefix. */
	public PairList<String, MetricDirectoryEntry> getEntriesStartingWithButNotWithOther(String prefix,
			String otherPrefix) throws StorageException {
		PairList<String, MetricDirectoryEntry> entries = getEntriesStartingWith(prefix);
		PairList<String, MetricDirectoryEntry> result = new PairList<>();
		for (int i = 0; i < entries.size(); i++) {
			if (!entries.getFirst(i).startsWith(otherPrefix)) {
				result.add(entries.getFirst(i), entries.getSecond(i));
			}
		}
		return result;
	}
}
