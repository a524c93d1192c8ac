package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class for framework for {@link JCoFunction}s providing a mechanism to provide the input and output information
 * as byte arrays.
 */
public abstract class AbapRfcFunctionExecuterBase {

	/** Description of the ABAP system. */
	protected final AbapSystemDescription abapSystemDescription;

	/** Global SAP connection options. */
	protected final GlobalSapSystemConnectionOption globalSapOption;

	/** SAP function to execute. */
	private JCoFunction function;

	/** Abap function name to execute. */
	private final String functionName;

	/** Id of this connection, which is different per trigger. */
	private String connectionName;

	/**
	 * @param connectionName
	 *            ID of the connection used to access the RFC function.
	 * @param functionName
	 *            Name of the ABAP function to execute.
	 * @param abapSystemDescription
	 *            Description of SAP system to connect to.
	 * @param globalSapOption
	 *            Global SAP connection options.
	 */
	public AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * Executes the function on the configured ABAP system. Subsequently, data can be extracted via the
	 * {@code getByteArrayExportParameter(...)} and {@code getBooleanExportParameter(...)} method calls.
	 */
	public void executeRfcFunction() throws RepositoryException {
		// The properties are registered under connectionName before the lookup, so the destination
		// resolves to this system's settings.
		MelnevoJcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName
				, abapSystemDescription, globalSapOption);
		JCoDestination destination;
		try {
			destination = JcoUtils.getJcoDestination(connectionName);
			// function stays null until this point. Every parameter getter and setter dereferences
			// it, so they work only after this lookup.
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}

		// Import parameters are set after the function is obtained and before it is executed.
		// Subclasses can call hasImportParameter here.
		setImportParameters();

		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Retrieves a byte array export parameter from the function.
	 * 
	 * @see #executeRfcFunction()
	 */
	public byte[] getByteArrayExportParameter(String parameterName) {
		// Gives meaningful data only after executeRfcFunction has run.
		return function.getExportParameterList().getByteArray(parameterName);
	}

	/**
	 * Retrieves a boolean export parameter from the function.
	 * 
	 * @see #executeRfcFunction()
	 */
	public boolean getBooleanExportParameter(String parameterName) {
		// The export is an ABAP character flag, converted by AbapUtils.toBoolean.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	/**
	 * Sets the parmeters for this function call.
	 * 
	 * @see #setImportParameter(String, String)
	 * @see #setImportParameter(String, int)
	 * @see #setImportParameter(String, boolean)
	 */
	protected abstract void setImportParameters();

	/**
	 * Sets a string parameter for the function call.
	 * 
	 * @see #setImportParameters()
	 */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Sets a boolean parameter for the function call.
	 * 
	 * @see #setImportParameters()
	 */
	protected void setImportParameter(String name, boolean value) {
		// The value is sent in ABAP boolean form rather than as a Java boolean.
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/**
	 * Sets an integer parameter for the function call.
	 * 
	 * @see #setImportParameters()
	 */
	protected void setImportParameter(String name, int value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Checks whether an import parameter is available in the function with the given name.
	 */
	protected boolean hasImportParameter(String name) {
		// Linear search by exact name, so callers can check before setting a parameter the
		// function may not declare.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
