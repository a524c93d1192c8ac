package com.melnevo.service.testgap.index;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

/** Reads the test gap data of the methods of the given files. */
public class FileListDataRetriever implements ITgaDataRetriever {

	/** The methods to read. */
	private final List<String> uniformPaths;

	/** The partitions whose tests count. */
	private final List<String> partitions;

	/** The methods. */
	private final MethodInfoIndex methodInfoIndex;

	/** The test times. */
	private final MethodLastTestedIndex methodLastTestedIndex;

	/** The times the partitions were updated. */
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** The cross annotation. */
	private final CrossAnnotator crossAnnotator;

	/** Constructor. */
	public FileListDataRetriever(List<String> uniformPaths, List<String> partitions, MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
			CrossAnnotator crossAnnotator) {
		this.uniformPaths = uniformPaths;
		this.partitions = partitions;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
		this.crossAnnotator = crossAnnotator;
	}

	/** {@inheritDoc} */
	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		return DataRetrieverUtils.fetchTestInfos(methodInfoIndex.getAssociatedMethodInfosForExactPaths(uniformPaths), partitions, methodLastTestedIndex,
				partitionLastUpdateIndex, crossAnnotator);
	}
}
