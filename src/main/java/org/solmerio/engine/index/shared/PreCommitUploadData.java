package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The data of a pre-commit upload (sent as JSON by the service client): the new content of the
 * added or changed files by their uniform path, and the uniform paths of the deleted files.
 */
public class PreCommitUploadData implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The new content of the added or changed files by their uniform path. */
	private Map<String, String> uniformPathToContentMap;

	/** The uniform paths of the deleted files. */
	private List<String> deletedUniformPaths;

	/** Constructor. */
	public PreCommitUploadData(Map<String, String> uniformPathToContentMap, List<String> deletedUniformPaths) {
		this.uniformPathToContentMap = uniformPathToContentMap;
		this.deletedUniformPaths = deletedUniformPaths;
	}

	/** Returns the new content of the added or changed files by their uniform path. */
	public Map<String, String> getUniformPathToContentMap() {
		return uniformPathToContentMap;
	}

	/** Returns the uniform paths of the deleted files. */
	public List<String> getDeletedUniformPaths() {
		return deletedUniformPaths;
	}

	/** Returns whether all fields are set. */
	public boolean isValid() {
		return uniformPathToContentMap != null && deletedUniformPaths != null;
	}
}
