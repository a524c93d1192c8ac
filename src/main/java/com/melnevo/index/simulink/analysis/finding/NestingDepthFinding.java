package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks blocks by maximum nesting depth
 */
@ASimulinkFindingAnalysis(name = "Deep Nesting", description = "Marks blocks with deep nesting.", group = "Model Nesting Depth", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class NestingDepthFinding extends SimulinkFindingAnalysisBase {

	private static final String MESSAGE = "Violation of nesting depth threshold ";

	/**
	 * Shared by all instances. It must be set before analyzeModel, which reads it without a null
	 * check.
	 */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances and subclasses of {@link NestingDepthFinding}. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// Every block is checked, so a deep hierarchy yields a finding on the outer block and on
		// each nested block whose own depth still exceeds a threshold.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			double depth = calculateNestingDepth(block);

			// The comparison is strict: with a red threshold of 5, depth 5 is yellow at most and
			// depth 6 is red.
			if (depth > thresholds.getRedThreshold()) {
				createFindingForBlock(block,
						MESSAGE + thresholds.getRedThreshold() + ": " + (int) depth, ETrafficLightColor.RED,
						depth);
			} else if (depth > thresholds.getYellowThreshold()) {
				createFindingForBlock(block,
						MESSAGE + thresholds.getYellowThreshold() + ": " + (int) depth, ETrafficLightColor.YELLOW,
						depth);
			}
		}
	}

	/** Calculates the blocks nesting depth */
	private double calculateNestingDepth(SimulinkBlock block) {
		double maxChildNesting = 0;
		for (SimulinkBlock child : block.getSubBlocks()) {
			maxChildNesting = Math.max(maxChildNesting, calculateNestingDepth(child));
		}
		// A block without sub-blocks has depth 1. A block whose only child has one child of its
		// own has depth 3.
		return 1 + maxChildNesting;
	}
}
