/*
 * Reports each input and output port with no attached line, on every block nested in the model. It
 * walks the blocks depth first and hands each block's two port lists to one helper, which creates
 * the findings.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Marks block ports that no signal line is connected to. */
@ASimulinkFindingAnalysis(name = "Unconnected port", description = "Marks block ports without a connected line.", group = "Unconnected Elements", qualityIndicator = "Code Anomalies", enablement = EFindingEnablement.YELLOW)
public class UnconnectedPortFinding extends SimulinkFindingAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The depth-first list holds the model itself; skipping it leaves only the nested
			// blocks to check.
			if (block == model) {
				continue;
			}
			reportUnconnected(block, block.getInPorts(), "Input");
			reportUnconnected(block, block.getOutPorts(), "Output");
		}
	}

	/** Creates a finding for each of the given ports of the block without a line. */
	private void reportUnconnected(SimulinkBlock block, Iterable<? extends SimulinkPortBase> ports, String kind) {
		for (SimulinkPortBase port : ports) {
			if (port.getLines().isEmpty()) {
				// The message names the kind and the index. For example, an input port of index 2
				// gives "Input port 2 is not connected". Several such ports on one block each get
				// their own finding on that block.
				createFindingForBlock(block, kind + " port " + port.getIndex() + " is not connected");
			}
		}
	}
}
