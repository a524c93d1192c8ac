/*
 * Refreshes the stored timestamps of architecture references after a dependency change. process
 * stamps each key of the architecture reference index that also exists in the content index with
 * the current commit's timestamp, then writes all the stamps in a single setValues call.
 */
package com.melnevo.index.architecture;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/** Synchronizes the ArchitectureReferenceIndex based on dependency changes. */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on dependency changes.")
public class ArchitectureReferenceDependenciesSynchronizer extends SolmeRioProcessorBase {

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureReferenceIndex;

	/** The delta */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "delta", description = "The delta.")
	public KeyDelta dependencyDelta;

	/** The current commit */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {

		// The keys are copied into a HashSet so that the per-reference check below is a hash
		// lookup rather than a list scan.
		Set<String> contentKeys = new HashSet<>(contentIndex.getAllKeys());
		PairList<String, Long> values = new PairList<>();
		for (String architecturePath : architectureReferenceIndex.getAllKeys()) {
			// References whose path has no entry in the content index are left with their old
			// value instead of being stamped.
			if (!contentKeys.contains(architecturePath)) {
				continue;
			}
			values.add(architecturePath, commit.getTimestamp());
		}

		// The index write is skipped when no reference matched, for example when the reference
		// index is empty.
		if (!values.isEmpty()) {
			architectureReferenceIndex.setValues(values);
		}

		return null;
	}
}
