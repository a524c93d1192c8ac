package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** Information associated with a {@link RepositoryChangeEntry}. */
public class RepositoryChangeInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The path of the equivalent file in the origin. May be null.
	 */
	protected final String originPath;

	/**
	 * The commit of the origin. May be null.
	 */
	protected final CommitDescriptor originCommit;

	/** The change type of the file. */
	protected final ERepositoryChangeType changeType;

	/** Constructor */
	public RepositoryChangeInfo(String originPath, CommitDescriptor originCommit, ERepositoryChangeType changeType) {
		// Nothing is checked here, so a null change type is accepted. RepositoryChangeEntry
		// asserts that it is non-null.
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeType = changeType;
	}

	/** @see #originPath */
	public String getOriginPath() {
		return originPath;
	}

	/** @see #originCommit */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** @see #changeType */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(changeType);
		// The origin is shown only when the origin commit is set. A null origin path is then
		// printed as "null".
		if (originCommit != null) {
			result.append(" (origin: ");
			result.append(originPath);
			result.append('@');
			result.append(originCommit);
		}
		return result.toString();
	}
}
