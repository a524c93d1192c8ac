/*
 * Sets up the test gap indices and triggers, with optional method mapping infrastructure for .NET,
 * ABAP, JavaScript and PL/SQL. registerQualityIndicators derives four flags from the project's
 * languages and tools and stores them in fields, which configureProject then reads.
 * configureProject must therefore run after registration; otherwise every flag keeps its default
 * false and only the five base indices and two base triggers are created.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;
import com.melnevo.index.testgap.abap.AbapIncludeSynchronizer;
import com.melnevo.index.testgap.abap.AbapMethodMappingSynchronizer;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.testgap.abap.TemporaryScovUploadInfoIndex;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.index.testgap.plsql.HProfMethodMappingSynchronizer;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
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

public class TestGapConfiguration extends AnalysisConfigurationBase {

	/**
	 * Set only in registerQualityIndicators; each call overwrites all four.
	 */
	private boolean enableDotNetMethodMapping;
	private boolean enableAbapMethodMapping;
	private boolean enableJavaScriptSourceMapping;
	private boolean enablePlSqlMethodMapping;

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// These five indices and the two triggers at the end are created regardless of the flags.
		proxy.createProjectIndex(MethodLastTestedIndex.class);
		proxy.createProjectIndex(NewlyCoveredMethodsIndex.class);
		proxy.createProjectIndex(TestCoverageDeltaIndex.class);
		proxy.createProjectIndex(ExecutedMethodIndex.class);
		proxy.createProjectIndex(MethodIssueIndex.class);

		// For a project with C# or VB among its languages, this adds both the .NET mapping and
		// version indices.
		if (enableDotNetMethodMapping) {
			proxy.createProjectIndex(DotNetMethodMappingIndex.class);
			proxy.createProjectIndex(DotNetVersionIndex.class);
		}

		if (enableAbapMethodMapping) {
			createAbapMethodMappingInfrastructure(proxy);
		}

		// Needs both JavaScript as a language and profiler coverage as a tool, so JavaScript alone
		// adds nothing here.
		if (enableJavaScriptSourceMapping) {
			proxy.createProjectIndex(JavaScriptSourceMappingIndex.class);
			proxy.createProjectIndex(JavaScriptSourceMapVersionIndex.class);
		}

		if (enablePlSqlMethodMapping) {
			createPlSqlMethodMappingInfrastructure(proxy);
		}

		proxy.createTrigger(new TriggerBuilder(TestGapSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	private static void createPlSqlMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(HProfMethodMappingIndex.class);
		// Uses output isolation rather than parallel execution, with input deltas merged;
		// Boolean.toString(true) passes the parameter as the string "true".
		TriggerBuilder trigger = new TriggerBuilder(HProfMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(trigger);
	}

	private static void createAbapMethodMappingInfrastructure(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(AbapIncludeIndex.class);
		proxy.createProjectIndex(AbapScovMethodMappingIndex.class);
		proxy.createProjectIndex(TemporaryScovUploadInfoIndex.class);
		// The include synchronizer gets output isolation without delta merging, while the method
		// mapping synchronizer below gets both, as in the PL/SQL setup.
		proxy.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder trigger = new TriggerBuilder(AbapMethodMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(trigger);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// ABAP mapping needs the SAP SCOV tool and PL/SQL mapping needs the HProf tool. For
		// languages {CS} and tools {}, only the .NET flag becomes true.
		enableAbapMethodMapping = tools.contains(EAnalysisTool.SAP_SCOV);
		enablePlSqlMethodMapping = tools.contains(EAnalysisTool.PLSQL_HPROF);
		enableDotNetMethodMapping = languages.contains(ELanguage.CS) || languages.contains(ELanguage.VB);
		enableJavaScriptSourceMapping = languages.contains(ELanguage.JAVASCRIPT)
				&& tools.contains(EAnalysisTool.PROFILER_COVERAGE);
		// Registers the configuration for any language and tool set, after the flags are stored.
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
