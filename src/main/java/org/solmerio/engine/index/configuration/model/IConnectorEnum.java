package org.solmerio.engine.index.configuration.model;

/**
 * Interface for enums containing different types of connectors.
 */
public interface IConnectorEnum<E extends Enum<E>> {

	/**
	 * Returns a readable name for these connectors.
	 */
	String getReadableName();

	/** Returns the relative path to the logo image. */
	String getLogoUrl();

	/** Returns the URL of the tool's website. */
	String getWebsiteUrl();

	/** Returns the name of the enum constant. */
	String name();

	/** Returns the description of the tool. */
	String getDescription();

	/** Returns whether the connector is account based. */
	boolean isAccountBased();
}
