package org.solmerio.engine.architecture.format;

/** The XML elements of architecture definition files. */
public enum EArchitectureIOElement {

	/** The root element. */
	SOLMERIO_ARCHITECTURE("solmerio-architecture"),

	/** A component; components nest. */
	COMPONENT("component"),

	/** A code mapping of a component (attributes type and regex). */
	CODE_MAPPING("code-mapping"),

	/** The description of a component (text). */
	COMMENT("comment"),

	/** A policy allowing the dependencies from source to target. */
	ALLOW("allow"),

	/** A policy denying the dependencies from source to target. */
	DENY("deny"),

	/** A policy tolerating the listed dependencies from source to target. */
	TOLERATE("tolerate"),

	/** A tolerated type dependency within a policy. */
	DEPENDENCY("dependency"),

	/** A constraint: types matching source must not depend on types matching target. */
	CONSTRAINT("constraint");

	/** The name of the XML element. */
	private final String name;

	/** Constructor. */
	private EArchitectureIOElement(String name) {
		this.name = name;
	}

	/** Returns the name of the XML element. */
	public String getName() {
		return name;
	}

	/** Returns the element with the given XML name, or null. */
	public static EArchitectureIOElement fromName(String name) {
		for (EArchitectureIOElement element : values()) {
			if (element.name.equals(name)) {
				return element;
			}
		}
		return null;
	}
}
