package org.solmerio.engine.index.shared.element_details;

import java.util.HashMap;
import java.util.Map;

/**
 * Detail holding info regarding the definitions found in a unit.
 */
public class DefinitionsDetail extends TokenElementDetailBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Map mapping defined variables to their value. */
	private final Map<String, String> definitions = new HashMap<>();

	/** Adds a variable to this detail. */
	public void addDefinition(String variable, String value) {
		// A repeated variable replaces its earlier value.
		definitions.put(variable, value);
	}

	/** Gets stored definitions. */
	public Map<String, String> getDefinitions() {
		// Returns the live map, so changes made by the caller alter this detail.
		return definitions;
	}
}
