/*
 * Renames one options entry of a connector element to "Default branch name", where the old entry
 * name is given at construction. migrate leaves the document unchanged when the connector has no
 * options element for its type or no entry under the old name.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Partial project version migration: renames the default branch entry.
 */
public class ProjectVersion7DefaultBranchMigration extends ConnectorMigrationBase {

	/**
	 * This is the entry name looked up among the options; entries with any other name are left as
	 * they are.
	 */
	private String previousConfigurationNameForDefaultBranch;

	/** Constructor. */
	public ProjectVersion7DefaultBranchMigration(String connectorType, String previousConfigurationNameForDefaultBranch) {
		super(connectorType);

		this.previousConfigurationNameForDefaultBranch = previousConfigurationNameForDefaultBranch;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}

		// fetch entry element
		Element urlElement = getEntryElement(optionsElement, previousConfigurationNameForDefaultBranch);
		if (urlElement == null) {
			return;
		}

		// rename element
		renameEntry(urlElement, "Default branch name");
	}
}
