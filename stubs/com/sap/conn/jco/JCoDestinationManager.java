/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Hands out the destinations whose properties the registered {@link DestinationDataProvider} knows. The SAP
 * systems are folders in the folder that the system property {@value #SYSTEMS_FOLDER_PROPERTY} names: one
 * folder per system, named by its application server (or, for logon balancing, its message server). An RFC
 * function of a system is the folder at the function's name in the system's folder (e.g.
 * {@code <system>/CQSE/GET_EXPORT} for {@code /CQSE/GET_EXPORT}); its subfolder {@code import} holds one file
 * per import parameter (the default value), its subfolder {@code export} one file per export parameter (the
 * value each call returns).
 */
public class JCoDestinationManager {

	/** The system property naming the folder of the SAP systems. */
	public static final String SYSTEMS_FOLDER_PROPERTY = "sap.jco.systems.dir";

	/** Returns the destination of the given name. */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		DestinationDataProvider provider = Environment.getDestinationDataProvider();
		Properties properties = null;
		if (provider != null) {
			properties = provider.getDestinationProperties(destinationName);
		}
		if (properties == null) {
			throw new JCoException("Destination " + destinationName + " does not exist");
		}
		return new JCoDestination(destinationName, properties);
	}
}
