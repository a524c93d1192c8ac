/*
 * The test reads one MDL text and checks the model it yields. The text holds a subsystem with a
 * Gain block inside, a line from In1 to Sub, a line from Sub with no destination, and a Stateflow
 * chart with two states. The read helper builds the model with or without preserving unconnected
 * lines, and each test checks the block tree, ports, lines or chart nodes.
 */
package org.solmerio.lib.simulink.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Tests reading MDL models, which the Simulink metrics and findings rest on. */
public class SimulinkModelBuilderTest {

	/** A model with a subsystem, a connected line, an open line and a chart with a subchart. */
	private static final String MDL = "Model {\n  Name \"demo\"\n  System {\n    Name \"demo\"\n"
			+ "    Block {\n      BlockType Inport\n      Name \"In1\"\n      Ports [0, 1]\n    }\n"
			+ "    Block {\n      BlockType SubSystem\n      Name \"Sub\"\n      Ports [1, 1]\n"
			+ "      System {\n        Block {\n          BlockType Gain\n          Name \"Gain\"\n"
			+ "          SID \"7\"\n        }\n      }\n    }\n"
			+ "    Line {\n      SrcBlock \"In1\"\n      SrcPort 1\n      DstBlock \"Sub\"\n      DstPort 1\n    }\n"
			+ "    Line {\n      SrcBlock \"Sub\"\n      SrcPort 1\n    }\n  }\n}\n"
			+ "Stateflow {\n  machine {\n    id 1\n  }\n  chart {\n    id 2\n    name \"demo/Chart\"\n  }\n"
			+ "  state {\n    id 3\n    labelString \"A\"\n    treeNode [2 0 0 0]\n    superState SUBCHART\n  }\n"
			+ "  state {\n    id 4\n    labelString \"B\"\n    treeNode [3 0 0 0]\n  }\n}\n";

	/** Reads the model. */
	private static SimulinkModel read(boolean preserveUnconnectedLines) throws Exception {
		// Try-with-resources closes the builder once buildModel has returned the model.
		try (SimulinkModelBuilder builder = new SimulinkModelBuilder(
				new ByteArrayInputStream(MDL.getBytes(StandardCharsets.UTF_8)), new NoOpLogger(), "demo.mdl", null)) {
			// The flag decides whether the line from Sub without a DstBlock is kept: read(true)
			// yields two contained lines, read(false) one.
			return builder.buildModel(new ModelBuildingParameters().setPreserveUnconnectedLines(
					preserveUnconnectedLines));
		}
	}

	/** Blocks, their ids, ports and lines are read; open lines only when asked. */
	@Test
	public void testBlocksAndLines() throws Exception {
		SimulinkModel model = read(true);
		List<String> ids = new ArrayList<>();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			ids.add(block.getId());
		}
		// Depth-first order gives the model root first, then In1 and Sub, then Gain inside Sub;
		// each id is the slash-joined path of names.
		assertEquals(List.of("demo", "demo/In1", "demo/Sub", "demo/Sub/Gain"), ids);
		SimulinkBlock sub = model.getSubBlock("Sub");
		assertEquals("SubSystem", sub.getType());
		assertEquals("7", sub.getSubBlocks().get(0).getParameter("SID"));
		// Sub's only inport carries the line coming from In1.
		assertEquals(1, sub.getInPorts().get(0).getLines().size());
		assertEquals(2, model.getContainedLines().size());
		// The open line is reached through Sub's first outport, since it has a source but no
		// DstBlock.
		SimulinkLine open = sub.getOutPorts().get(0).getLines().iterator().next();
		assertNull(open.getDstPort());

		assertEquals(1, read(false).getContainedLines().size());
	}

	/** Charts hold their top-level states; a subchart shows its sub-states in its viewer. */
	@Test
	public void testStateflow() throws Exception {
		StateflowChart chart = read(false).getStateflowMachine().getCharts().get(0);
		assertEquals("demo/Chart", chart.getResolvedId());
		// Only state 3 is top-level, because its treeNode parent is chart id 2; state 4 names
		// state 3 as its parent, so it appears in the subchart's viewer.
		assertEquals(1, chart.getNodes().size());
		StateflowState state = (StateflowState) chart.getNodes().get(0);
		assertTrue(state.isSubChart());
		assertEquals("4", state.getSubViewer().getNodes().get(0).getId());
		assertEquals(chart, state.getParentChart());
	}
}
