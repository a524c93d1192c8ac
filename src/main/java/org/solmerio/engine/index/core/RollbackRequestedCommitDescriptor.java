package org.solmerio.engine.index.core;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;

/**
 * The output commit of a job that asks for a rollback of the project. It is no commit itself: its
 * scheduling hints are the commits (one per branch) to roll back to.
 */
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackTargets) {
		super(new CommitDescriptor("rollback", 0L), Collections.emptyList(), rollbackTargets);
	}
}
