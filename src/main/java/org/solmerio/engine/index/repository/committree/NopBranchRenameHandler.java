package org.solmerio.engine.index.repository.committree;

import org.solmerio.lib.commons.collections.PairList;

/** Branch rename handler that keeps all branch names. */
public class NopBranchRenameHandler implements IBranchRenameHandler {

	/** {@inheritDoc} */
	@Override
	public String renameBranch(String branchName) {
		return branchName;
	}

	/** {@inheritDoc} */
	@Override
	public String unrenameBranch(String branchName) {
		return branchName;
	}

	/** Returns an empty mapping. */
	@Override
	public PairList<String, String> getSortedMapping() {
		return new PairList<>();
	}
}
