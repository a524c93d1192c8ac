package com.melnevo.index.testgap;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The indexes and commit the test gap processors work on, shared by the steps of one test gap update. */
public class TestInfoProcessorParameters {

	/** The commit of the revision currently processed. */
	public CommitDescriptor commit;

	/** The method info index of the current commit. */
	private MethodInfoIndex methodInfoIndex;

	/** The last tested index of the current commit. */
	private MethodLastTestedIndex newLastTestedIndex;

	/** The last tested indexes of the parent commits. */
	private MethodLastTestedIndex[] oldLastTestedIndexes;

	/** The last update of each partition in the parent commits, in the order of the old indexes. */
	private List<Map<String, Long>> oldPartitionToLastUpdateMaps;

	/** Sets the indexes. */
	public void setIndexes(MethodInfoIndex methodInfoIndex, MethodLastTestedIndex newLastTestedIndex,
			MethodLastTestedIndex[] oldLastTestedIndexes, List<Map<String, Long>> oldPartitionToLastUpdateMaps) {
		this.methodInfoIndex = methodInfoIndex;
		this.newLastTestedIndex = newLastTestedIndex;
		this.oldLastTestedIndexes = oldLastTestedIndexes;
		this.oldPartitionToLastUpdateMaps = oldPartitionToLastUpdateMaps;
	}

	/** Returns the method info index of the current commit. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/** Returns the last tested index of the current commit. */
	public MethodLastTestedIndex getNewLastTestedIndex() {
		return newLastTestedIndex;
	}

	/** Returns the last tested indexes of the parent commits. */
	public MethodLastTestedIndex[] getOldLastTestedIndexes() {
		return oldLastTestedIndexes;
	}

	/** Returns the last update of each partition in the parent commit with the given index. */
	public Map<String, Long> getOldPartitionToLastUpdateMap(int parentIndex) {
		return oldPartitionToLastUpdateMaps.get(parentIndex);
	}
}
