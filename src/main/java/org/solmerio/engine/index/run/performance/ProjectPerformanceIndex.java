/*
 * A project index, annotated with the name project-performance, that adds no members and takes all
 * its behavior from PerformanceIndexBase.
 */
package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The performance index of a project. */
@AIndex(name = "project-performance")
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		// The store goes straight to the base class, since this class keeps no state of its own.
		super(store);
	}
}
