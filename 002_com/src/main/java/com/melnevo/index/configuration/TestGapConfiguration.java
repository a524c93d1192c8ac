/*
 * Sets up the storage and triggers for test gap analysis. registerQualityIndicators must run
 * first, because it sets the two flags from the project's languages and tools and registers this
 * configuration. configureProject then always creates the test info, coverage delta, executed
 * method and method issue indices, plus two output-isolated triggers. It adds the .NET mapping
 * indices only when C# or VB is present, and the ABAP include and mapping indices with their
 * synchronizers only when the SAP SCOV tool is selected.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.TestInfoIndex;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.abap.TemporaryScovUploadInfoIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Configuration for test gap analysis.
 *
 */
public class TestGapConfiguration extends AnalysisConfigurationBase {

	/** Whether the .NET method mapping is enabled. */
	private boolean enableDotNetMethodMapping;

	/** Whether the ABAP method mapping is enabled. */
	private boolean enableAbapMethodMapping;

	/**
	 * Reads both flags as set by registerQualityIndicators; if that method has not run, both are
	 * still false and only the common indices and triggers are created.
	 */
	@Override
	public void configureProject(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {

		// These four indices are created for every project regardless of language or tool.
		projectProxy.createIndex("tga-test-info", TestInfoIndex.class, EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		projectProxy.createIndex("test-delta", TestCoverageDeltaIndex.class, EStorageOption.NO_ROLLBACK);
		projectProxy.createIndex("executed-methods", ExecutedMethodIndex.class, EStorageOption.NO_ROLLBACK);
		projectProxy.createIndex("tga-method-issue", MethodIssueIndex.class, EStorageOption.COMPRESSED, EStorageOption.BRANCHED);

		// Set when the languages include C# or VB; the mapping index is also BRANCHED, while the
		// version index is not.
		if (enableDotNetMethodMapping) {
			projectProxy.createIndex("dot-net-method-mappings", DotNetMethodMappingIndex.class, EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK);
			projectProxy.createIndex("dot-net-program-versions", DotNetVersionIndex.class, EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK);
		}

		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(projectProxy);
		}

		// This trigger is identified by a fully qualified class-name string, whereas the other
		// trigger in this method passes a class object.
		projectProxy.createTrigger(new TriggerBuilder("com.melnevo.index.testgap.TestGapSynchronizer",
				ETriggerConcurrency.OUTPUT_ISOLATED));
		projectProxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Creates and configures indices needed for the ABAP method mapping. */
	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {
		// The include and mapping indices are branched and compressed; the upload info index is
		// compressed and excluded from rollback.
		projectProxy.createIndex("abap-includes", AbapIncludeIndex.class, EStorageOption.BRANCHED, EStorageOption.COMPRESSED);
		projectProxy.createIndex("abap-method-mappings", AbapScovMethodMappingIndex.class, EStorageOption.BRANCHED, EStorageOption.COMPRESSED);
		projectProxy.createIndex("scov-upload-infos", TemporaryScovUploadInfoIndex.class, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK);

		projectProxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		// The mapping synchronizer gets the MERGE_INPUT_DELTAS parameter set to "true"; the
		// include synchronizer above is created without it.
		TriggerBuilder trigger = new TriggerBuilder(AbapMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		projectProxy.createTrigger(trigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Each call overwrites both flags from the current sets, so the last call made before
		// configureProject decides which optional indices are created.
		enableAbapMethodMapping = tools.contains(EAnalysisTool.SAP_SCOV);
		enableDotNetMethodMapping = languages.contains(ELanguage.CS) || languages.contains(ELanguage.VB);

		// Registered whatever the languages and tools, so the common test gap indices and triggers
		// are always part of the template.
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		// Reports this configuration as a core configuration.
		return true;
	}

}
