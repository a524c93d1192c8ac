package org.solmerio.engine.architecture.assessment.shared;

import org.solmerio.engine.architecture.format.ECodeMappingType;

/** Maps the types matching a regular expression to (or out of) a component. */
public interface ICodeMapping {

	/** Returns whether the mapping includes or excludes types. */
	ECodeMappingType getType();

	/** Returns the regular expression. */
	String getRegex();

	/** Returns whether the type name matches the regular expression. */
	boolean matches(String type);
}
