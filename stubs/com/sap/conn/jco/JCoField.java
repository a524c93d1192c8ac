/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

/** A parameter of a call of an RFC function. */
public class JCoField {

	/** The name. */
	private final String name;

	/** The value. */
	Object value;

	/** Constructor. */
	JCoField(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
