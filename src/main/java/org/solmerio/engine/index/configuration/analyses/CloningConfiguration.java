package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configures the clone detection of a project: the chunk indexes, the
 * synchronizers filling them from the content, and the block that detects the
 * clones from the chunks, which the product sets.
 */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The block that detects clones from the chunk indexes, or null if none is set. */
	private static String cloneIndexSynchronizerBlock;

	/** Sets the block that detects clones from the chunk indexes. */
	public static void setCloneIndexSynchronizerBlock(String block) {
		cloneIndexSynchronizerBlock = block;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		if (cloneIndexSynchronizerBlock != null) {
			proxy.createTrigger(new TriggerBuilder(cloneIndexSynchronizerBlock, ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}
}
