package org.solmerio.lib.simulink.model;

import java.util.HashMap;
import java.util.Map;

/** Base of the elements of a Simulink model: they have named parameters. */
public abstract class SimulinkElementBase {

	/** The parameters. */
	private final Map<String, String> parameters = new HashMap<>();

	/** Returns the value of the parameter, or null. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Sets all the parameters (overriding ones of the same name). */
	public void setParameters(Map<String, String> newParameters) {
		parameters.putAll(newParameters);
	}

	/** Returns the name (parameter "Name"). */
	public String getName() {
		return getParameter("Name");
	}

	/** Returns the id of the element, unique within its model. */
	public abstract String getId();
}
