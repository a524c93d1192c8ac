package org.solmerio.engine.index.process;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer.ContainerTree;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Maintains the directory tree of the process artifacts ("process-dir") from the delta of their
 * index ("process-artifacts"), as the directory tree of the code is kept.
 */
@ASolmeRioProcessor(description = "Maintains the directory index of the process artifacts.")
public class ProcessDirSynchronizer extends SolmeRioProcessorBase {

	/** The directory index of the process artifacts. */
	@ASolmeRioFieldParameter(parameter = "process-dir", attribute = "rw-index", description = "The directory index.")
	public ContainerIndex containerIndex;

	/** The index of the process artifacts. */
	private TokenElementIndex artifactIndex;

	/** The delta of the index of the process artifacts. */
	private KeyDelta artifactDelta;

	/** Sets the index of the process artifacts and its delta. */
	@ASolmeRioParameter(name = "process-artifacts", minOccurrences = 1, maxOccurrences = 1, description = "The process artifacts and their delta.")
	public void setArtifacts(@ASolmeRioAttribute(name = "r-index", description = "The index") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.artifactIndex = index;
		this.artifactDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ContainerTree tree = new ContainerTree(containerIndex);
		for (String path : artifactDelta.getDeletedKeysAsStrings()) {
			tree.removeElement(path);
		}
		List<String> changedPaths = artifactDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> artifacts = artifactIndex.getValues(changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			if (artifacts.get(i) != null) {
				tree.addElement(changedPaths.get(i), ContainerInfo.calculateContentDigest(artifacts.get(i).getText()));
			}
		}
		tree.store();
		return null;
	}
}
