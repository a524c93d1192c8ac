package org.solmerio.engine.index.resource;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;

/** Keeps the path lookup index up to date with the paths of the content. */
@ASolmeRioProcessor(description = "Updates the path lookup index from the delta of the content index.")
public class PathLookupUpdater extends SolmeRioProcessorBase {

	/** The path lookup index to write. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "rw-index", description = "The path lookup index.")
	public PathLookupIndex pathLookupIndex;

	/** The delta of the content index. */
	private KeyDelta contentDelta;

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index and its delta.")
	public void setContent(@ASolmeRioAttribute(name = "r-index", description = "The index") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		pathLookupIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		pathLookupIndex.addPaths(contentDelta.getAddedOrChangedKeysAsStrings());
		return null;
	}
}
