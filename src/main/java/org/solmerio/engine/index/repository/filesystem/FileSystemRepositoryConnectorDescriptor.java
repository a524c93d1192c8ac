/*
 * Configures the connector that reads a local directory: it hands its type, description and
 * default branch to the file-system base, names the change retriever and content updater blocks by
 * class name, and gives each repository its own cache index. The cache index name is the
 * repository identifier joined with "-fs-cache", so identifier "repo1" yields "repo1-fs-cache".
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Descriptor for the file system repository connector.
 */
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM, "Reads files from a directory in the local file system.",
				DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return FileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return FileSystemContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The base runs first, so the input directory is checked and added before the cache index
		// is renamed.
		super.setCommonParameters(trigger);
		// Maps the generic "fs-cache" index onto the per-repository name, which must equal the
		// name created in createIndexes.
		trigger.renameIndex("fs-cache", repositoryIdentifier + "-" + "fs-cache");
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(FileSystemCacheIndex.class, repositoryIdentifier + "-" + "fs-cache");
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchNameDefaultValue() {
		return DEFAULT_BRANCH_NAME;
	}
}
