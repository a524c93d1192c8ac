package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

import java.util.Collections;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Updates the time each method was last tested: carries the timestamps of the previous commit over to the methods
 * that changed (by their predecessors) and then applies the uploaded line coverage.
 */
@ASolmeRioProcessor(description = "Updates the time each method was last tested from the uploaded coverage.")
public class TestGapSynchronizer extends SolmeRioProcessorBase {

	/** The indexes and commit shared with the steps. */
	private final TestInfoProcessorParameters parameters = new TestInfoProcessorParameters();

	/** Applies the uploaded line coverage. */
	@ASolmeRioParameterObject
	public final MethodLastTestedSynchronizer methodLastTestedSynchronizer = new MethodLastTestedSynchronizer(
			parameters);

	/** The delta of the method info index. */
	private KeyDelta methodInfoDelta;

	/** The last update of each partition in the previous commit. */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "r-prev-index", description = "The last update of each partition in the previous commit.")
	public ExternalResultsPartitionLastUpdateIndex oldPartitionLastUpdateIndex;

	/** The current method last tested index. */
	private MethodLastTestedIndex newLastTestedIndex;

	/** The previous method last tested index. */
	private MethodLastTestedIndex oldLastTestedIndex;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Sets the method last tested indexes. */
	@ASolmeRioParameter(name = "tga-method-last-tested", minOccurrences = 1, maxOccurrences = 1, description = "The index of the time each method was last tested.")
	public void setLastTestedIndexes(
			@ASolmeRioAttribute(name = "rw-index", description = "The current index.") MethodLastTestedIndex newIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous version of the index.") MethodLastTestedIndex oldIndex) {
		newLastTestedIndex = newIndex;
		oldLastTestedIndex = oldIndex;
	}

	/** The method info index. */
	private MethodInfoIndex methodInfoIndex;

	/** Sets the method info index. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "The index containing all the methods in the system.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = index;
		methodInfoDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		parameters.commit = commit;
		parameters.setIndexes(methodInfoIndex, newLastTestedIndex, new MethodLastTestedIndex[] { oldLastTestedIndex },
				Collections.singletonList(oldPartitionLastUpdateIndex.getPartitionToLastUpdateMap()));
		if (!methodInfoDelta.getAddedOrChangedKeysAsStrings().isEmpty()) {
			TestInfoMergeUtils.mergeTestInfos(Collections.singletonList(commit), methodInfoIndex,
					parameters.getOldLastTestedIndexes(), newLastTestedIndex,
					Collections.singletonList(parameters.getOldPartitionToLastUpdateMap(0)));
		}
		methodLastTestedSynchronizer.process();
		return null;
	}
}
