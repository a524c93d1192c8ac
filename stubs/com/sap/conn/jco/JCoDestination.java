/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.File;
import java.util.Properties;

/** A connection to an SAP system, described by the properties of the destination. */
public class JCoDestination {

	/** The name of the destination. */
	private final String name;

	/** The connection properties. */
	private final Properties properties;

	/** Constructor. */
	JCoDestination(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	/** Checks that the SAP system is reachable. */
	public void ping() throws JCoException {
		getSystemFolder();
	}

	/** Returns the repository of the RFC functions of the SAP system. */
	public JCoRepository getRepository() throws JCoException {
		return new JCoRepository(getSystemFolder());
	}

	/** Returns the folder of the SAP system that the properties name. */
	File getSystemFolder() throws JCoException {
		String systemsFolder = System.getProperty(JCoDestinationManager.SYSTEMS_FOLDER_PROPERTY);
		if (systemsFolder == null) {
			throw new JCoException("No folder of SAP systems is set (system property "
					+ JCoDestinationManager.SYSTEMS_FOLDER_PROPERTY + ")");
		}
		String host = properties.getProperty(DestinationDataProvider.JCO_ASHOST, "");
		if (host.isEmpty()) {
			host = properties.getProperty(DestinationDataProvider.JCO_MSHOST, "");
		}
		File folder = new File(systemsFolder, host);
		if (host.isEmpty() || !folder.isDirectory()) {
			throw new JCoException("Partner '" + host + "' of destination " + name + " not reached");
		}
		return folder;
	}
}
