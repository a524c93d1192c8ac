package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the meta-information of a Git repository: the branch name each commit (by its hash) is labeled with. */
@AIndex(name = "git-repository-infos", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class GitRepositoryInfoIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the branch names by commit name (hash). */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		Map<String, String> result = new HashMap<>();
		for (Pair<String, String> entry : getAllEntries()) {
			result.put(entry.getFirst(), entry.getSecond());
		}
		return result;
	}

	/** Stores the given branch names by commit name, replacing the stored ones. */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		List<String> removedCommits = new ArrayList<>(getAllKeys());
		removedCommits.removeAll(branchNamesByCommitName.keySet());
		removeValues(removedCommits);
		PairList<String, String> values = new PairList<>();
		branchNamesByCommitName.forEach(values::add);
		setValues(values);
	}
}
