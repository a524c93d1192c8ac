package org.solmerio.engine.abap.util;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for calling RFC functions of SAP systems through JCo. */
public class JcoUtils {

	/** The environment variable naming the directory that holds the SNC credentials. */
	private static final String SECUDIR_VARIABLE = "SECUDIR";

	/** Returns the JCo destination of the given name, whose properties must have been provided. */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		try {
			return JCoDestinationManager.getDestination(destinationName);
		} catch (JCoException e) {
			throw new SolmeRioException("Can not get JCo destination " + destinationName + ": " + e.getMessage(), e);
		}
	}

	/** Returns the RFC function of the given name at the destination, or null if the SAP system has none. */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName)
			throws SolmeRioException {
		try {
			return destination.getRepository().getFunction(functionName);
		} catch (JCoException e) {
			throw new SolmeRioException("Can not get RFC function " + functionName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the Base64 content of a certificate file (PEM) in one line: without the BEGIN and END lines and without
	 * whitespace.
	 */
	public static String formatCertificateInSingleLine(String certificate) {
		return certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
	}

	/** Returns whether the environment variable SECUDIR (the directory of the SNC credentials) is set. */
	public static boolean isSecudirSet() {
		return !StringUtils.isEmpty(System.getenv(SECUDIR_VARIABLE));
	}
}
