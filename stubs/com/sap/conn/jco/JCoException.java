/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

/** Signals that a call to an SAP system failed: the destination or the system is not reachable. */
public class JCoException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JCoException(String message) {
		super(message);
	}

	/** Constructor. */
	public JCoException(String message, Throwable cause) {
		super(message, cause);
	}
}
