package org.solmerio.engine.architecture.assessment.shared;

import java.util.Set;

/** A policy on the dependencies from a source component to a target component. */
public interface IPolicy {

	/** Returns the source component. */
	IComponent getSource();

	/** Returns the target component. */
	IComponent getTarget();

	/** Returns the dependencies that the policy tolerates explicitly. */
	Set<TypeDependency> getToleratedDependencies();
}
