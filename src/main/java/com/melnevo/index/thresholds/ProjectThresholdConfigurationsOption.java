package com.melnevo.index.thresholds;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Project option that names the threshold configurations that apply to the project over time. Without it, the
 * project's default threshold configuration applies.
 */
public class ProjectThresholdConfigurationsOption implements IOption {

	/** SUID */
	private static final long serialVersionUID = 1;

	/**
	 * The threshold configurations with the time from which each applies; <code>null</code> for the project's
	 * default configuration.
	 */
	@AOptionFieldDescription(description = "The threshold configurations, each with the time from which it applies.")
	public String thresholdConfigurationsWithTimeSpecification = null;

	/** Validates the option; this option is always valid. */
	public String validate() {
		return null;
	}
}
