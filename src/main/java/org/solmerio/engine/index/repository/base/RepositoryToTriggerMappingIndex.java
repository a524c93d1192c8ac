package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps the URLs of the repositories of a project to the names of their change retriever triggers,
 * so that a commit hook or web hook for a repository can schedule its triggers at once.
 */
@AIndex(name = RepositoryToTriggerMappingIndex.INDEX_NAME)
public class RepositoryToTriggerMappingIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-to-trigger";

	/** Constructor. */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/** Adds the trigger to the triggers of the repository URL. */
	public synchronized void insertMapping(String repositoryUrl, String triggerName) throws StorageException {
		ArrayList<String> triggerNames = new ArrayList<>(getTriggerNamesForURL(repositoryUrl));
		if (!triggerNames.contains(triggerName)) {
			triggerNames.add(triggerName);
			setValue(repositoryUrl, triggerNames);
		}
	}

	/** Returns the names of the triggers of the repository URL (empty if none). */
	public List<String> getTriggerNamesForURL(String repositoryUrl) throws StorageException {
		ArrayList<String> triggerNames = getValue(repositoryUrl);
		if (triggerNames == null) {
			return new ArrayList<>();
		}
		return triggerNames;
	}
}
