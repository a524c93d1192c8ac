package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The branches of a project, its default branch and aliases of branch names. */
public class BranchesInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The default branch. */
	private final String defaultBranchName;

	/** The names of the branches. */
	private final List<String> branchNames;

	/** The aliases shown for branch names, by branch name. */
	private final Map<String, String> branchAliases = new HashMap<>();

	/** Constructor. */
	public BranchesInfo(String defaultBranchName, List<String> branchNames) {
		this.defaultBranchName = defaultBranchName;
		this.branchNames = branchNames;
	}

	/** Adds an alias shown for the branch. */
	public void addBranchAlias(String branchName, String alias) {
		branchAliases.put(branchName, alias);
	}
}
