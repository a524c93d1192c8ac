package org.solmerio.engine.index.repository.history.match.name;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the {@link PathByNameIndex} up to date with the elements added to and removed from the content. */
@ASolmeRioProcessor(description = "Updates the index of the uniform paths by file name.")
public class PathByNameIndexUpdater extends SolmeRioProcessorBase {

	/** The changed elements of the content. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The delta of the content.")
	public KeyDelta contentDelta;

	/** The index updated. */
	@ASolmeRioFieldParameter(parameter = PathByNameIndex.INDEX_NAME, attribute = "rw-index", description = "The paths by name.")
	public PathByNameIndex pathByNameIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
				pathByNameIndex.updatePath(path, true);
			}
			for (String path : contentDelta.getDeletedKeysAsStrings()) {
				pathByNameIndex.updatePath(path, false);
			}
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}
}
