/*
 * Sets up the analysis configuration for the framework. The constructor first names the class used
 * as the clone index synchronizer block, then registers each configuration through the base class.
 * Some are registered with registerContributor, some with registerCodeOnlyContributor, and some
 * calls also pass an ELanguage. A static helper fetches or creates the Code Anomalies quality
 * indicator in a given template.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseAnalysisConfiguration;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.analyses.StructureConfiguration;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * Contributes the analysis configuration to the framework.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Name of the Code Anomalies quality indicator. */
	public static final String CODE_ANOMALIES_QI_NAME = "Code Anomalies";

	/** Constructor. */
	public AnalysisContributor() {
        // The synchronizer is set as a fully qualified class name in a string, and this happens
        // before CloningConfiguration is registered below.
        CloningConfiguration.setCloneIndexSynchronizerBlock(
                "org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer");

        // Contributors are passed as constructor references, so this constructor builds no
        // configuration object itself.
        registerContributor(CoreConfiguration::new);
        registerCodeOnlyContributor(CloningConfiguration::new);
        registerCodeOnlyContributor(StructureConfiguration::new);
        registerContributor(ArchitectureAnalysisConfiguration::new);
        registerCodeOnlyContributor(FormattingConfiguration::new);
        registerContributor(NamingConventionConfiguration::new);
        registerCodeOnlyContributor(GeneralChecksConfiguration::new);
        registerContributor(TestCoverageConfiguration::new);
        registerContributor(ReviewConfiguration::new);
        // This call and the others that pass a second argument tie the contributor to that
        // ELanguage; calls without one pass no language.
        registerContributor(CSFormattingConfiguration::new, ELanguage.CS);
        registerContributor(PythonCommentAnalysisConfiguration::new, ELanguage.PYTHON);
        registerCodeOnlyContributor(ChecksConfiguration::new);
        registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
        registerContributor(DataflowAnalysisConfiguration::new);
        registerContributor(TaintAnalysisConfiguration::new, ELanguage.ABAP);
        registerContributor(TestGapConfiguration::new);
        registerContributor(TestImpactConfiguration::new);
        registerContributor(MagikConfiguration::new, ELanguage.MAGIK);
        registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);
        registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);
        registerContributor(UsageConfiguration::new);
        registerContributor(TeamAnalysisConfiguration::new);
    }

    /** Returns (and creates if it does not yet exist) the Code Anomalies QI */
    public static QualityIndicatorTemplate getOrCreateCodeAnomaliesIndicator(ConfigurationTemplate template) {
        // The indicator is looked up by the fixed name CODE_ANOMALIES_QI_NAME, and the template
        // decides whether a new one is created.
        return template.getOrCreateQualityIndicatorTemplate(CODE_ANOMALIES_QI_NAME);
    }
}
