package org.solmerio.engine.index.repository.committree;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Renames branches with a {@link StringTransformation} and remembers each renaming, so that names
 * can be renamed back. Two branches that would get the same name are told apart by the first one
 * keeping the name and later ones getting a numbered suffix. The mapping is kept with the commit
 * tree, so names stay stable across runs.
 */
public class CachingBranchRenameHandler implements IBranchRenameHandler {

	/** The logger. */
	private final ILogger logger;

	/** The transformation applied to the branch names. */
	private final StringTransformation branchTransformation;

	/** Maps repository branch names to analysis branch names. */
	private final Map<String, String> renamedByOriginal = new TreeMap<>();

	/** Maps analysis branch names to repository branch names. */
	private final Map<String, String> originalByRenamed = new HashMap<>();

	/** Constructor with the mapping stored before. */
	public CachingBranchRenameHandler(ILogger logger, StringTransformation branchTransformation,
			PairList<String, String> sortedMapping) {
		this.logger = logger;
		this.branchTransformation = branchTransformation;
		for (int i = 0; i < sortedMapping.size(); i++) {
			renamedByOriginal.put(sortedMapping.getFirst(i), sortedMapping.getSecond(i));
			originalByRenamed.put(sortedMapping.getSecond(i), sortedMapping.getFirst(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized String renameBranch(String branchName) {
		if (branchName == null) {
			return null;
		}
		String renamed = renamedByOriginal.get(branchName);
		if (renamed != null) {
			return renamed;
		}
		String transformed = branchTransformation.apply(branchName);
		renamed = transformed;
		for (int suffix = 2; originalByRenamed.containsKey(renamed); suffix++) {
			renamed = transformed + "_" + suffix;
		}
		if (!renamed.equals(transformed)) {
			logger.warn("Branch " + branchName + " is renamed to " + renamed + " as " + transformed
					+ " is the name of another branch");
		}
		renamedByOriginal.put(branchName, renamed);
		originalByRenamed.put(renamed, branchName);
		return renamed;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized String unrenameBranch(String branchName) {
		return originalByRenamed.getOrDefault(branchName, branchName);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized PairList<String, String> getSortedMapping() {
		PairList<String, String> result = new PairList<>();
		for (Map.Entry<String, String> entry : renamedByOriginal.entrySet()) {
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
