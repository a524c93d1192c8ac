package com.melnevo.index.configuration;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.code_ownership.CodeOwnershipSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/** Configuration of the team analysis, which keeps the code ownership of each file up to date with each commit. */
public class TeamAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public TeamAnalysisConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createIndex("code-ownership", CodeOwnershipIndex.class, EStorageOption.COMPRESSED,
				EStorageOption.BRANCHED);
		proxy.createTrigger(new TriggerBuilder(CodeOwnershipSynchronizer.class));
	}

	/** The team analysis contributes no quality indicator; it is registered as a configuration only. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
