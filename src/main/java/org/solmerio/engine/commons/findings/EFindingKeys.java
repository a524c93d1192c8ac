package org.solmerio.engine.commons.findings;

/** Keys of the values that findings carry besides message and location. */
public enum EFindingKeys {

	/** The assessment (traffic light color) of the finding. */
	ASSESSMENT,

	/** The statement path (list of {@link StatementPathElement}). */
	STATEMENT_PATHS;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name().toLowerCase().replace('_', ' ');
	}
}
