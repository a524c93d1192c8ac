package org.solmerio.engine.index.configuration.instance;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/** A named, configurable analysis group. */
@ExportToJavaScript
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public AnalysisGroup(String name) {
		// Adds no state of its own; all data lives in the base classes.
		super(name);

	}

}
