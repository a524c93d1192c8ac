package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Change retriever of the file system connector: each run compares the files below the input
 * directory with the cached state and, if files were added, changed or deleted, adds a commit with
 * these changes.
 */
@ASolmeRioProcessor(description = "Retrieves the changes of the files in a directory.")
public class FileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The directory to read. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "dir", description = "The directory containing the code.")
	public String inputDir;

	/** The identifier of the connection. */
	@ASolmeRioFieldParameter(parameter = "connection", attribute = "identifier", description = "The identifier of the connection.")
	public String connectionIdentifier;

	/** The name of the default branch. */
	@ASolmeRioFieldParameter(parameter = "default-branch", attribute = "name", optional = true, description = "The name of the default branch.")
	public String defaultBranchName = FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME;

	/** The raw store of the file cache. */
	@ASolmeRioFieldParameter(parameter = "fs-cache", attribute = "raw-store", description = "The cache of the files read.")
	public IStore cacheStore;

	/** The patterns of the included files. */
	private final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Adds a pattern of included files. */
	@ASolmeRioParameter(name = "code-include", description = "Pattern of included files.")
	public void addCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The ant pattern") String pattern) {
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern of excluded files. */
	@ASolmeRioParameter(name = "code-exclude", description = "Pattern of excluded files.")
	public void addCodeExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The ant pattern") String pattern) {
		codePatternSupport.addExcludePattern(pattern);
	}

	/** Creates a connection that reads the files now. */
	@Override
	protected IRepositoryConnection createRepositoryConnection() {
		return new FileSystemRepositoryConnection(connectionIdentifier, defaultBranchName, new File(inputDir),
				codePatternSupport, null, null, false, new IncludeExcludeRegexSupport(), System.currentTimeMillis(),
				cacheStore, hiddenElementConnector);
	}
}
