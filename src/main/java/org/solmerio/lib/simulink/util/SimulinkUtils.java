package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Utility methods for Simulink models. */
public class SimulinkUtils {

	/** Returns the block and all blocks below it, depth first (each block before its sub-blocks). */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		result.add(block);
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			result.addAll(listBlocksDepthFirst(subBlock));
		}
		return result;
	}
}
