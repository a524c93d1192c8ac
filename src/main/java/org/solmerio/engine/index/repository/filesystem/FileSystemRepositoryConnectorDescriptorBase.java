/*
 * Holds the input directory shared by file-system connectors and checks it in two places: when
 * trigger parameters are built and when the connector is validated. The same path is reported as
 * the repository URL, and no revision string is ever accepted. Subclasses call the constructor
 * with their own connector type, description and default branch.
 */
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base descriptor for file system repository connectors.
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The default branch name for filesystem repositories. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	/** Input dir. */
	@AConfigExposed(name = "Input directory", description = "The directory containing the code.")
	protected String inputDir;

	/** Constructor. */
	protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String description,
			String defaultBranchName) {
		super(connectorType, null, description, "images/connectors/file.png", defaultBranchName);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The empty check comes before the parameter is added, so an unset directory fails without
		// reaching the trigger.
		checkNotEmpty(inputDir, "Input directory");

		trigger.addBlockParameter("input.dir", inputDir);

		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Base validation runs first; the directory checks below then run in order (empty, is a
		// directory, readable), and the first failure decides the message.
		super.validate();

		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException("Please enter an input directory path!");
		}
		File file = new File(inputDir);
		// isDirectory is false both for a missing path and for a path naming a regular file, so
		// both get the "does not exist" message.
		if (!file.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: " + inputDir);
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		// Returns false for every input, whatever the revision string is.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		// Returns the raw configured path, which is null until the input directory has been set.
		return inputDir;
	}
}
