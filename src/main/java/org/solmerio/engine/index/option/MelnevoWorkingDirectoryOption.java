package org.solmerio.engine.index.option;

import java.io.File;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Server option for the directory in which the server keeps working files (e.g. repository clones). */
@AOptionCategory(category = EOptionCategory.SERVER)
public class MelnevoWorkingDirectoryOption implements IOption {

	/** The name of the option. */
	public static final String OPTION_NAME = "ts.working.directory";

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The working directory; by default the folder melnevo in the temporary directory. */
	@AOptionFieldDescription(description = "The directory for working files, e.g. clones of repositories")
	public String workingDirectory = new File(System.getProperty("java.io.tmpdir"), "melnevo").getPath();

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (workingDirectory == null || workingDirectory.trim().isEmpty()) {
			return null;
		}
		File directory = new File(workingDirectory);
		if (directory.exists() ? !directory.isDirectory() || !directory.canWrite() : !directory.mkdirs()) {
			return "The working directory " + workingDirectory + " is not a writable directory.";
		}
		return null;
	}

	/** Returns the configured working directory. */
	public static String getWorkingDirectory(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		ServerOptionIndex index = IndexUtils.getGlobalPartition(storageSystemProvider)
				.openGlobalIndex(ServerOptionIndex.class, null);
		return ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_NAME, MelnevoWorkingDirectoryOption.class, index).workingDirectory;
	}
}
