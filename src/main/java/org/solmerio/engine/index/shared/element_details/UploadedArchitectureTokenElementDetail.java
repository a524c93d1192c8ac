package org.solmerio.engine.index.shared.element_details;

/** Marks an architecture element that was uploaded rather than read from a repository. */
public class UploadedArchitectureTokenElementDetail extends TokenElementDetailBase {

	/** SVUID */
	private static final long serialVersionUID = 1;
}
