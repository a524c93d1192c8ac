/*
 * Writes the current commit's timestamp into the architecture reference index for every referenced
 * architecture path that the content index still holds. process reads all keys of the reference
 * index, asks the content index in one call which of them exist, and gathers the matching paths
 * into one batch write. Paths with no content keep whatever value they had and are not removed.
 */
package com.melnevo.index.architecture;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the timestamps of all referenced architectures that still have
 * content.
 */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on dependency changes.")
public class ArchitectureReferenceDependenciesSynchronizer extends SolmeRioProcessorBase {

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureReferenceIndex;

	/** The delta. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "delta", description = "The delta.")
	public KeyDelta dependencyDelta;

	/** The current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision"
			+ " currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {

		List<String> architecturePaths = architectureReferenceIndex.getAllKeys();
		// The existence check is made once for the whole key list, so the loop below only does set
		// lookups.
		Set<String> existingKeys = contentIndex.getContainedKeys(architecturePaths);

		// add all architecture paths for which we have content
		PairList<String, Long> values = new PairList<>();
		for (String architecturePath : architecturePaths) {
			if (!existingKeys.contains(architecturePath)) {
				continue;
			}
			// Every kept path gets the same value, so two existing paths both map to this commit's
			// timestamp.
			values.add(architecturePath, commit.getTimestamp());
		}

		// When no path has content, for example because the reference index is empty, the index is
		// not written at all.
		if (!values.isEmpty()) {
			architectureReferenceIndex.setValues(values);
		}

		return null;
	}

}
