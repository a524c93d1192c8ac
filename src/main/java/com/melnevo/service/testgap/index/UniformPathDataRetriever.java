package com.melnevo.service.testgap.index;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

/** Reads the test gap data of the methods below a uniform path. */
public class UniformPathDataRetriever implements ITgaDataRetriever {

	/** The methods to read. */
	private final String uniformPath;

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
	public UniformPathDataRetriever(String uniformPath, List<String> partitions, MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
			CrossAnnotator crossAnnotator) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
		this.crossAnnotator = crossAnnotator;
	}

	/** {@inheritDoc} */
	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		return DataRetrieverUtils.fetchTestInfos(methodInfoIndex.getMethodInfosForPathPrefix(uniformPath), partitions, methodLastTestedIndex,
				partitionLastUpdateIndex, crossAnnotator);
	}
}
