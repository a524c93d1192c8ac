package org.solmerio.engine.architecture.assessment.shared;

/** A component of an architecture. */
public interface IComponent {

	/** Returns the name of the component. */
	String getName();
}
