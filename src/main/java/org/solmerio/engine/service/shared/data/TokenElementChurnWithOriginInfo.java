package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * A churn entry that also records where a copied or renamed element came from.
 */
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	/**
	 * Serialization Id.
	 */
	private static final long serialVersionUID = -8018020205573719462L;

	private final String originPath;
	private final CommitDescriptor originCommit;

	public TokenElementChurnWithOriginInfo(String uniformPath, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// Origin path and commit are stored as given. They are not checked against the change
		// type.
		super(uniformPath, changeType);
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/**
	 * If the change type of this element is a copy or a rename, this field is set.
	 * Otherwise this is always unset (null). In case of copy or rename, the path
	 * refers to the origin path of the copy/rename. As this is ambiguous you should
	 * use {@link #originCommit} in combination to uniquely identify the file.
	 */
	public String getOriginPath() {
		return originPath;
	}

	/**
	 * If the change type of this field is a copy or a rename, this field is set.
	 * Together with {@link #originPath} this uniquely identifies the origin
	 * (previous) file of the copy/rename.
	 */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

}
