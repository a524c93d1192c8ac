package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Thrown when the repository (or the commit tree) shows that the analysed history is no longer
 * valid, so the project must be rolled back to the given timestamp per branch.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The timestamp to roll back to, by branch name. */
	private final HashMap<String, Long> rollbackTo;

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTo) {
		super(message);
		this.rollbackTo = new HashMap<>(rollbackTo);
	}

	/** Returns the commits to roll back to, one per branch. */
	public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
		List<CommitDescriptor> result = new ArrayList<>();
		for (Map.Entry<String, Long> entry : rollbackTo.entrySet()) {
			result.add(new CommitDescriptor(entry.getKey(), entry.getValue()));
		}
		return result;
	}
}
