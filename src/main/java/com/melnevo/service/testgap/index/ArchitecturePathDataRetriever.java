/*
 * Collects the files that an architecture path is mapped to and reads the test gap data of their
 * methods. The mapping index gives the candidate mappings, each is split into a source path and a
 * target file, and a target is kept only if its source lies at or below the architecture path. The
 * kept files go to DataRetrieverUtils.fetchTestInfos, which reads their methods' test times for
 * the partitions and applies the cross annotation.
 */
package com.melnevo.service.testgap.index;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

/**
 * Reads the test gap data of the methods of the files that an architecture path (a component) is mapped to.
 */
public class ArchitecturePathDataRetriever implements ITgaDataRetriever {

	/** The architecture path. */
	private final String architecturePath;

	/** The partitions whose tests count. */
	private final List<String> partitions;

	/** The methods. */
	private final MethodInfoIndex methodInfoIndex;

	/** The test times. */
	private final MethodLastTestedIndex methodLastTestedIndex;

	/** The times the partitions were updated. */
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** The mapping of architecture paths to files. */
	private final MetricsToArchitectureMetricsMappingIndex architectureMappingIndex;

	/** The cross annotation. */
	private final CrossAnnotator crossAnnotator;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public ArchitecturePathDataRetriever(String architecturePath, List<String> partitions,
			MethodInfoIndex methodInfoIndex, MethodLastTestedIndex methodLastTestedIndex,
			ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex, ContainerIndex containerIndex,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex, CrossAnnotator crossAnnotator,
			ILogger logger) {
		this.architecturePath = architecturePath;
		this.partitions = partitions;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
		this.architectureMappingIndex = architectureMappingIndex;
		this.crossAnnotator = crossAnnotator;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The linked set drops a file reached through several mappings and keeps the order in
		// which the files were first found.
		Set<String> mappedPaths = new LinkedHashSet<>();
		for (String mapping : architectureMappingIndex.getMappingsStartingWith(architecturePath)) {
			String[] paths = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			// A source is accepted if it equals the architecture path or starts with the path plus
			// "/", so for "comp/a" the sources "comp/a" and "comp/a/x" match but "comp/ab" does
			// not. If the architecture path itself ends in "/", every returned mapping with two
			// parts is accepted. A mapping that does not split into exactly two parts is skipped.
			if (paths.length == 2 && (paths[0].equals(architecturePath) || architecturePath.endsWith("/")
					|| paths[0].startsWith(architecturePath + "/"))) {
				mappedPaths.add(paths[1]);
			}
		}
		logger.debug("Architecture path " + architecturePath + " is mapped to " + mappedPaths.size() + " files");
		// The set is copied into a list for the method index; an empty set still goes through and
		// yields data with no methods.
		return DataRetrieverUtils.fetchTestInfos(
				methodInfoIndex.getAssociatedMethodInfosForExactPaths(new ArrayList<>(mappedPaths)), partitions,
				methodLastTestedIndex, partitionLastUpdateIndex, crossAnnotator);
	}
}
