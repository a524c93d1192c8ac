package org.solmerio.engine.dotnet.stylecop;

/** The XML attributes of a violation in a StyleCop violations report. */
public enum EStyleCopAttribute {

	/** The code element the violation is in. */
	Section,

	/** The line. */
	LineNumber,

	/** The source file. */
	Source,

	/** The namespace of the rule. */
	RuleNamespace,

	/** The rule name. */
	Rule,

	/** The rule id (e.g. SA1600). */
	RuleId
}
