/*
 * Abstract base for descriptors of connectors that read code from a local directory: it holds the
 * configured input directory, checks in validate that it exists and is readable, and passes it to
 * the import trigger as the "input.dir" block parameter before the superclass adds the common
 * ones. The same path serves as the repository URL.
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
 * Base class of the descriptors for simple file system connectors.
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends
		RepositoryConnectorDescriptorBase {

	/** Name to use for default branch. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	/** Directory containing the content to be imported. */
	@AConfigExposed(name = "Input directory", description = "The directory containing the code.")
	protected String inputDir;

	/** Constructor. */
	protected FileSystemRepositoryConnectorDescriptorBase(
			ERepositoryConnector connectorType) {
		// Every file system connector uses the fixed branch name "default".
		super(connectorType, DEFAULT_BRANCH_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		checkNotEmpty(inputDir, "Input directory");
		trigger.addBlockParameter("input.dir", inputDir);
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Checks run in order (empty path, then not a directory, which also covers a missing path,
		// then unreadable), and the first failure is thrown.
		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException(
					"Please enter an input directory path!");
		}
		File file = new File(inputDir);
		if (!file.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: "
					+ inputDir);
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException(
					"Cannot read from directory: " + inputDir);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		// Any revision string is rejected for these connectors.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		return inputDir;
	}
}
