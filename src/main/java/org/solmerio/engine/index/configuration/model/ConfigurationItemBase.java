package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Base class of the items of a configuration that can be set from an analysis
 * profile: options, metrics and findings. Values are given as strings.
 */
public abstract class ConfigurationItemBase {

	/** Returns the name of the item, as used in analysis profiles. */
	public abstract String getName();

	/** Sets the value of the item from its string form. */
	public abstract void setValue(String value) throws ProjectConfigurationException;
}
