package com.melnevo.index.migration.connector;

import com.melnevo.core.migration.MigrationException;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class of the partial migrations of the XML of a project configuration that change the options of the
 * connectors of one type. The options of a connector element are the entries of its "options" child, each an "entry"
 * with the option's name and value as "string" children.
 */
public abstract class ConnectorMigrationBase {

	/** The type of the connectors this migration changes. */
	private final String connectorType;

	/** Constructor. */
	protected ConnectorMigrationBase(String connectorType) {
		this.connectorType = connectorType;
	}

	/** Returns the type of the connectors this migration changes. */
	public String getConnectorType() {
		return connectorType;
	}

	/** Migrates the given connector element of the given project configuration document. */
	public abstract void migrate(Document document, Element connectorElement) throws MigrationException;

	/**
	 * Returns the options element of the connector element, or <code>null</code> if the connector is not of the given
	 * type or has no options.
	 */
	protected static Element getOptionsElement(Element connectorElement, String connectorType) {
		if (!connectorType.equals(XMLUtils.getNamedChildContent(connectorElement, "type"))) {
			return null;
		}
		return XMLUtils.getNamedChild(connectorElement, "options");
	}

	/** Returns the entry of the options element for the option of the given name, or <code>null</code>. */
	protected static Element getEntryElement(Element optionsElement, String optionName) {
		for (Element entry : XMLUtils.getNamedChildren(optionsElement, "entry")) {
			if (optionName.equals(XMLUtils.getNamedChildContent(entry, "string"))) {
				return entry;
			}
		}
		return null;
	}

	/** Gives the option of the entry element the new name; its value stays. */
	protected static void renameEntry(Element entryElement, String newOptionName) {
		XMLUtils.getNamedChild(entryElement, "string").setTextContent(newOptionName);
	}
}
