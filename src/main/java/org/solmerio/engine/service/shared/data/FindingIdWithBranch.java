package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** The id of a finding with the branch it was found on. */
public class FindingIdWithBranch implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the finding. */
	private final String findingId;

	/** The branch the finding was found on. */
	private final String branchName;

	/** Constructor. */
	public FindingIdWithBranch(String findingId, String branchName) {
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/** Returns the id of the finding. */
	public String getFindingId() {
		return findingId;
	}
}
