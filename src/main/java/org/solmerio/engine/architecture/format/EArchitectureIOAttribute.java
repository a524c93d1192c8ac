package org.solmerio.engine.architecture.format;

/** The XML attributes of architecture definition files. */
public enum EArchitectureIOAttribute {

	/** The XML name space of the root element. */
	XMLNS("xmlns"),

	/** The default policy of the architecture. */
	POLICY("policy"),

	/** Whether the architecture maps files instead of types. */
	FILE_BASED("file-based"),

	/** Which findings are created from the assessment. */
	FINDING_CREATION("finding-creation"),

	/** Regular expression for the types in scope. */
	SCOPE_INCLUDE("scope-include"),

	/** Regular expression for the types out of scope. */
	SCOPE_EXCLUDE("scope-exclude"),

	/** The name of a component. */
	NAME("name"),

	/** The position of a component ("x,y"). */
	POS("pos"),

	/** The dimension of a component ("width,height"). */
	DIM("dim"),

	/** The stereotype of a component. */
	STEREOTYPE("stereotype"),

	/** The type of a code mapping ("include" or "exclude"). */
	TYPE("type"),

	/** The regular expression of a code mapping. */
	REGEX("regex"),

	/** The source of a policy, dependency or constraint. */
	SOURCE("source"),

	/** The target of a policy, dependency or constraint. */
	TARGET("target"),

	/** The bend points of a policy's arrow ("x1,y1,x2,y2,..."). */
	POINTS("points");

	/** The name of the XML attribute. */
	private final String name;

	/** Constructor. */
	private EArchitectureIOAttribute(String name) {
		this.name = name;
	}

	/** Returns the name of the XML attribute. */
	public String getName() {
		return name;
	}
}
