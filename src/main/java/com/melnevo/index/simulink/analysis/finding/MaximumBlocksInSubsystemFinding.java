package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks the yellow and red threshold for the number of blocks directly contained in each subsystem. */
@ASimulinkFindingAnalysis(name = "Too many blocks in subsystem", description = "Marks subsystems that contain many blocks.", group = "Blocks in Subsystem", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class MaximumBlocksInSubsystemFinding extends SimulinkFindingAnalysisBase {

	/** Message prefix of the findings. */
	private static final String MESSAGE = "Violation of blocks in subsystem threshold ";

	/** The thresholds shared by all instances; they must be set before the analysis. */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			double count = MaximumBlocksInSubsystemMetric.countSubBlocks(block);
			if (count > thresholds.getRedThreshold()) {
				createFindingForBlock(block, MESSAGE + (int) thresholds.getRedThreshold() + ": " + (int) count,
						ETrafficLightColor.RED, count);
			} else if (count > thresholds.getYellowThreshold()) {
				createFindingForBlock(block, MESSAGE + (int) thresholds.getYellowThreshold() + ": " + (int) count,
						ETrafficLightColor.YELLOW, count);
			}
		}
	}
}
