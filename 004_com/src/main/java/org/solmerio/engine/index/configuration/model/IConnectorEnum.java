package org.solmerio.engine.index.configuration.model;

/**
 * Interface for enums containing different types of connectors.
 */
public interface IConnectorEnum {

	/**
	 * Returns a readable name for these connectors.
	 */
	String getReadableName();
}
