/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco.ext;

/** Holds the provider of the destination data. */
public class Environment {

	/** The registered provider, or null. */
	private static DestinationDataProvider destinationDataProvider;

	/**
	 * Registers the provider of the destination data.
	 * 
	 * @throws IllegalStateException
	 *             if another provider is registered already.
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null && destinationDataProvider != provider) {
			throw new IllegalStateException("A destination data provider is registered already");
		}
		destinationDataProvider = provider;
	}

	/** Returns the registered provider, or null. */
	public static synchronized DestinationDataProvider getDestinationDataProvider() {
		return destinationDataProvider;
	}
}
