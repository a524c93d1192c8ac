package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base class for all analyses which simply look for blocks/references with types in a predefined set.
 */
public abstract class ThresholdFindingAnalysisBase extends SimulinkFindingAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// Every block in the model is visited, and each one whose type is in the counted set adds
		// one.
		int count = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (getCountedTypes().contains(block.getType())) {
				++count;
			}
		}
		// The comparisons are strict: with a yellow threshold of 10 and a red one of 20, a count
		// of 20 gives a yellow finding and 21 a red one. There is at most one finding per model.
		if (count > getThresholds().getRedThreshold()) {
			// The model itself is passed as the block, so the finding is attached to the whole
			// model.
			createFindingForBlock(model, "Violation of " + getMetricIdentifier() + " threshold "
							+ getThresholds().getRedThreshold() + ": " + count,
					ETrafficLightColor.RED, (double) count);
		} else if (count > getThresholds().getYellowThreshold()) {
			createFindingForBlock(model, "Violation of " + getMetricIdentifier() + " threshold "
							+ getThresholds().getYellowThreshold() + ": " + count,
					ETrafficLightColor.YELLOW, (double) count);
		}
	}

	/** Returns the set of counted block types. */
	protected abstract Set<String> getCountedTypes();

	/** Returns a human-readable identifier used in messages. E.g. "loop count" or "subsystem count". */
	protected abstract String getMetricIdentifier();

	/** Returns the thresholds the count is checked against. */
	protected abstract NumericThresholds getThresholds();
}
