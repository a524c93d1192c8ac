/*
 * Creates three test impact indices and an output-isolated synchronizer trigger for every project,
 * without looking at languages or tools.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestImpactSynchronizer;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Creates the necessary indices.
 */
public class TestImpactConfiguration extends AnalysisConfigurationBase {

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		proxy.createProjectIndex(TemporaryTestwiseCoverageIndex.class);
		proxy.createProjectIndex(TestsToMethodsMapIndex.class);
		proxy.createProjectIndex(TestDetailsIndex.class);

		// Output isolation is chosen here rather than the parallel mode used by the coverage and
		// test gap synchronizers.
		proxy.createTrigger(new TriggerBuilder(TestImpactSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		// Returns true, as the usage and test gap configurations also do.
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The language and tool sets are ignored; the configuration is registered unconditionally.
		template.registerConfiguration(this);
	}
}
