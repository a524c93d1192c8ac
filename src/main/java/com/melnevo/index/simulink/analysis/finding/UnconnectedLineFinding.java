/*
 * Reports each line, at any nesting level, whose source or destination port is missing. It walks
 * every block depth first and checks the lines that block contains, creating one finding per such
 * line.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Marks signal lines that lack a source or a destination port. */
@ASimulinkFindingAnalysis(name = "Unconnected line", description = "Marks lines that are not connected at both ends.", group = "Unconnected Elements", qualityIndicator = "Code Anomalies", enablement = EFindingEnablement.YELLOW)
public class UnconnectedLineFinding extends SimulinkFindingAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		// The model is not skipped here, unlike in the port check, so lines drawn directly in it
		// are checked along with those in nested blocks.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			for (SimulinkLine line : block.getContainedLines()) {
				// A line missing both ends gets only one finding, since the two checks are joined
				// by or.
				if (line.getSrcPort() == null || line.getDstPort() == null) {
					createFindingForLine(line, "Line is not connected at both ends");
				}
			}
		}
	}
}
