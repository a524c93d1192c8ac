package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Contributes the configurations of the external analysis tools whose finding descriptions are maintained in
 * Melnevo ({@link EAnalysisTool#CUSTOM_FINDINGS_TOOLS}) and of the custom external metrics.
 */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Constructor. */
	public AnalysisToolsContributor() {
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool));
		}
		registerContributor(CustomExternalMetricsConfiguration::new);
	}
}
