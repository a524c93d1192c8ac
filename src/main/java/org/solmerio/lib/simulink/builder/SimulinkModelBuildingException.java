package org.solmerio.lib.simulink.builder;

/** Thrown if a Simulink model can't be read. */
public class SimulinkModelBuildingException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}

	/** Constructor. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		super(message, cause);
	}
}
