package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * Class, holding the configuration of a single repository connector
 *
 */
@ExportToJavaScript
public class ConnectorConfiguration extends ConfigurableObjectBase implements Serializable {

	/** Serialization. */
	private static final long serialVersionUID = 1L;

	private final String type;

	/** Constructor */
	public ConnectorConfiguration(String type) {
		this.type = type;
	}

	/** Return the configured type of the connector. */
	public String getType() {
		return type;
	}

	/**
	 * Returns an identifier for the repository configured with this configuration. This is either the configured
	 * "Repository identifier", if present, or the type if omitted.
	 */
	public String getIdentifier() {
		// A configured "Repository identifier" option wins. Only a missing option (null) falls
		// back to the type, while an empty value is returned as is.
		String identifier = getOptionValue("Repository identifier");
		if (identifier == null) {
			identifier = getType();
		}
		return identifier;
	}

}
