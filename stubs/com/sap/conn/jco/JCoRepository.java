/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

import java.io.File;

/** The RFC functions of an SAP system. */
public class JCoRepository {

	/** The folder of the SAP system. */
	private final File systemFolder;

	/** Constructor. */
	JCoRepository(File systemFolder) {
		this.systemFolder = systemFolder;
	}

	/** Returns a new call of the RFC function of the given name, or null if the system has no such function. */
	public JCoFunction getFunction(String functionName) throws JCoException {
		File functionFolder = new File(systemFolder, functionName);
		if (!functionFolder.isDirectory()) {
			return null;
		}
		return new JCoFunction(functionName, functionFolder);
	}
}
