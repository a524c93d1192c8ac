package org.solmerio.engine.index.resource.metrics.architecture;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.shared.ContainerInfo;

import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;

/**
 * Maintains the architecture part of the directory tree: each file mapped to an
 * architecture component appears under its combined path (below
 * {@link ArchitectureMetricsUtils#ARCHITECTURES_PREFIX}), as the changed
 * mappings say.
 */
@ASolmeRioProcessor(description = "Maintains the architecture paths of the container index from the architecture mappings.")
public class ArchitectureContainerIndexSynchronizer extends SolmeRioProcessorBase {

	/** The container index to write. */
	@ASolmeRioFieldParameter(parameter = "dir", attribute = "rw-index", description = "The container index.")
	public ContainerIndex containerIndex;

	/** The delta of the architecture mappings. */
	private KeyDelta mappingDelta;

	/** Sets the mapping index and its delta. */
	@ASolmeRioParameter(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The architecture mappings and their delta.")
	public void setMappings(
			@ASolmeRioAttribute(name = "r-index", description = "The index") MetricsToArchitectureMetricsMappingIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.mappingDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ContainerIndexSynchronizer.ContainerTree tree = new ContainerIndexSynchronizer.ContainerTree(containerIndex);
		for (String mapping : mappingDelta.getDeletedKeysAsStrings()) {
			String[] parts = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			if (isArchitectureMapping(parts)) {
				tree.removeElement(parts[0]);
			}
		}
		for (String mapping : mappingDelta.getAddedOrChangedKeysAsStrings()) {
			String[] parts = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			if (isArchitectureMapping(parts)) {
				tree.addElement(parts[0], ContainerInfo.calculateContentDigest(parts[1]));
			}
		}
		tree.store();
		return null;
	}

	/** Returns whether the mapping maps a combined architecture path to a file. */
	private static boolean isArchitectureMapping(String[] parts) {
		return parts.length == 2 && ArchitectureMetricsUtils.isArchitectureArtifactPath(parts[0])
				&& !MetricsToArchitectureMetricsMappingIndex.NO_MAPPINGS.equals(parts[1]);
	}
}
