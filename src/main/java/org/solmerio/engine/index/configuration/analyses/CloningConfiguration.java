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
 * Configures the clone detection of every project: the chunk indexes (by path and by hash), the
 * block that fills the chunk index by path from the content, which the product may set, and the
 * inverter that fills the chunk index by hash from it, which the clones of an element are read from.
 */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The block that fills the chunk index by path from the content. */
	private static String cloneIndexSynchronizerBlock = CloneChunkIndexSynchronizer.class.getName();

	/** Sets the block that fills the chunk index by path from the content. */
	public static void setCloneIndexSynchronizerBlock(String block) {
		cloneIndexSynchronizerBlock = block;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createTrigger(new TriggerBuilder(cloneIndexSynchronizerBlock, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** The clone indexes are kept for every project. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
