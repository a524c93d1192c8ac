package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** A change of an element in a commit: its uniform path and how it changed. */
public class TokenElementChurnInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	private final String uniformPath;

	/** How the element changed. */
	private final ERepositoryChangeType changeType;

	/** Constructor. */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}
}
