package com.melnevo.index.upload.roslyn.data;

/** Additional data of a rule. */
public class RoslynRuleProperties {

	private String category;

	/**
	 * This is a primitive, so it reads false when never set.
	 */
	private boolean isEnabledByDefault;

	/** Returns the rule category. */
	public String getCategory() {
		return category;
	}

	public boolean isEnabledByDefault() {
		return isEnabledByDefault;
	}

}
