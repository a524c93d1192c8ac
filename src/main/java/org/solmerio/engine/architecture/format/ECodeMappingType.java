package org.solmerio.engine.architecture.format;

/** Whether a code mapping adds types to a component or removes them. */
public enum ECodeMappingType {

	/** Types matching the regular expression belong to the component. */
	INCLUDE,

	/** Types matching the regular expression do not belong to the component. */
	EXCLUDE;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
