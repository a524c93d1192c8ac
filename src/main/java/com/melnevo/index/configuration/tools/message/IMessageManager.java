package com.melnevo.index.configuration.tools.message;

/** Provides the readable names and findings groups of the rules of an external analysis tool. */
public interface IMessageManager {

	/** Returns the name of the findings category of the tool. */
	String getFindingCategoryName();

	/** Returns the name of the findings group the rule with the given id belongs to. */
	String getFindingsGroupNameFor(String ruleId);

	/** Returns whether the tool has a rule with the given id. */
	boolean hasRule(String ruleId);

	/** Returns the readable name of the rule with the given id. */
	String getReadableNameFor(String ruleId);
}
