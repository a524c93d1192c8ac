package com.melnevo.service.testgap.index;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;

/**
 * Counts methods as tested that were executed in other projects (cross annotation). Such a method counts as
 * tested at the bound of the request: for requests of the code base, after any change; for issue requests,
 * at the last commit of the issue (methods of issues without commits get nothing).
 */
public class CrossAnnotator {

	/** The executed methods of the other projects. */
	private final List<ExecutedMethodIndex> crossAnnotationIndexes;

	/** The storage of the project, to find the predecessors of methods. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** The time at which methods executed elsewhere count as tested; negative for never. */
	private final long testedTimestamp;

	/** Constructor. */
	private CrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem, long testedTimestamp) {
		this.crossAnnotationIndexes = crossAnnotationIndexes;
		this.projectStorageSystem = projectStorageSystem;
		this.testedTimestamp = testedTimestamp;
	}

	/** Creates the annotator of requests of the code base. */
	public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem) {
		return new CrossAnnotator(crossAnnotationIndexes, projectStorageSystem, Long.MAX_VALUE);
	}

	/** Creates the annotator of the request of an issue whose last commit was at the given time. */
	public static CrossAnnotator createForIssueRequest(List<ExecutedMethodIndex> crossAnnotationIndexes,
			SchemaAwareStorageSystem projectStorageSystem, long lastCommitToIssueTimestamp) {
		return new CrossAnnotator(crossAnnotationIndexes, projectStorageSystem, lastCommitToIssueTimestamp);
	}

	/**
	 * Returns the time of the last test of the method: the given one, or later if another project executed the
	 * method or, if it did not change since then, its predecessor.
	 */
	public long annotate(AssociatedMethodInfo method, long lastTestedTimestamp) throws StorageException {
		if (testedTimestamp < 0 || testedTimestamp <= lastTestedTimestamp || !isExecutedElsewhere(method)) {
			return lastTestedTimestamp;
		}
		return testedTimestamp;
	}

	/** Returns whether another project executed the method or its unchanged predecessor. */
	private boolean isExecutedElsewhere(AssociatedMethodInfo method) throws StorageException {
		for (ExecutedMethodIndex index : crossAnnotationIndexes) {
			if (index.isMethodExecuted(method)) {
				return true;
			}
		}
		if (method.hasHadARealChangeSinceItsPredecessor()) {
			return false;
		}
		AssociatedMethodInfo predecessor = method.getPredecessor(projectStorageSystem);
		return predecessor != null && isExecutedElsewhere(predecessor);
	}
}
