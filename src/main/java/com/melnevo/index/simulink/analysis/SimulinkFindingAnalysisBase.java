package com.melnevo.index.simulink.analysis;

import java.util.function.Consumer;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkLineUIData;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;

/**
 * Baseclass for all findings calculation.
 */
public abstract class SimulinkFindingAnalysisBase {

	/**
	 * The group name of the finding analysis. Is taken from the {@link ASimulinkFindingAnalysis#name()} annotation.
	 */
	private final String groupName = SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(getClass()).name();

	/**
	 * uniformPath and consumer are replaced on every runAnalysis call, so an instance handles one
	 * model at a time. The runner calls its analyses one model after another.
	 */
	protected String uniformPath;

	/** Called to create new findings from analysis. */
	private Consumer<IndexFinding> consumer;

	/**
	 * Runs the analysis.
	 *
	 * @param uniformPath The path of the model that is analyzed.
	 * @param model       The model that is analyzed.
	 * @param consumer    The consumer that findings are added to.
	 */
	public void runAnalysis(String uniformPath, SimulinkModel model, Consumer<IndexFinding> consumer)
			throws SolmeRioException {
		// Set before analyzeModel because the createFinding helpers read these fields.
		this.uniformPath = uniformPath;
		this.consumer = consumer;

		analyzeModel(model);
	}

	/**
	 * Subclasses should implement their analysis here and call the {@link #createFindingForBlock} or a similar method to
	 * add new findings.
	 */
	protected abstract void analyzeModel(SimulinkModel model) throws SolmeRioException;

	/**
	 * Creates a finding that is attached to the model.
	 *
	 * @param message The message for the finding.
	 */
	protected void createFindingForModel(String message) {
		createAndReportFinding(message, new ElementLocation(uniformPath, uniformPath), null, null);
	}

	/**
	 * Creates a finding that is attached to a SimulinkBlock.
	 *
	 * @param block   The block to which the finding is attached to.
	 * @param message The message for the finding.
	 */
	protected void createFindingForBlock(SimulinkBlock block, String message) {
		createAndReportFinding(message,
				new QualifiedNameLocation(block.getId(), uniformPath, uniformPath), null, null);
	}

	/**
	 * Creates a finding that is attached to a SimulinkBlock.
	 *
	 * @param block   The block to which the finding is attached to.
	 * @param message The message for the finding.
	 */
	protected void createFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor assessment,
										 Double value) {
		createAndReportFinding(message,
				new QualifiedNameLocation(block.getId(), uniformPath, uniformPath), assessment, value);
	}

	/**
	 * Creates a finding that is attached to a {@link SimulinkLine}
	 *
	 * @param line    The line to which the finding is attached to.
	 * @param message The message for the finding.
	 */
	protected void createFindingForLine(SimulinkLine line, String message) {
		// The line's location uses an artificial id derived from the line, since this code takes
		// no id from the line itself.
		createAndReportFinding(message,
				new QualifiedNameLocation(SimulinkLineUIData.obtainArtificialId(line), uniformPath,
						uniformPath), null, null);
	}

	/**
	 * This is similar to {@link #createFindingForBlock}, but the id of the
	 * node includes {@link StateflowChart#getResolvedId() the id of the parent chart to be globally unique}.
	 */
	protected void createFindingForNode(StateflowNodeBase node, String message) {
		// A node id is prefixed with the resolved id of its parent chart so that the location is
		// unique across charts.
		String id = node.getParentChart().getResolvedId() + "/" + StateflowNodeUiData.extractId(node.getId());
		createAndReportFinding(message, new QualifiedNameLocation(id, uniformPath, uniformPath),
				null, null);
	}

	/** Creates a new finding with all details. */
	protected void createAndReportFinding(String message, ElementLocation location, ETrafficLightColor assessment,
										  Double value) {
		// The finding's partition comes from getFindingIndexPartition. It is separate from the
		// runner's index partition.
		IndexFinding finding = new IndexFinding(groupName, getFindingIndexPartition(), message, location);
		// The assessment and the "Value" property are set only when given. The plain helpers pass
		// null for both.
		if (assessment != null) {
			finding.setAssessment(assessment);
		}
		if (value != null) {
			finding.setProperty("Value", value);
		}
		consumer.accept(finding);
	}

	/**
	 * Returns the partition name used by the findings for this finding analysis. By default, this is
	 * "Simulink Internal Checks".
	 */
	protected String getFindingIndexPartition() {
		return "Simulink Internal Checks";
	}

	/**
	 * Collects all states contained in the given model and calls the given analyzer for each state found.
	 * Also handles descent into nested charts of substates.
	 */
	protected void analyzeStates(SimulinkModel model, Consumer<StateflowState> analyzer) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine has no states, so the analyzer is never called.
		if (machine == null) {
			return;
		}
		for (StateflowChart chart : machine.getCharts()) {
			analyzeStatesInChart(chart, analyzer);
		}
	}

	/**
	 * Calls the analyzer on each state before descending into its subchart. Non-state nodes are
	 * skipped, and nested states are reached only through subcharts.
	 */
	private void analyzeStatesInChart(StateflowChart chart, Consumer<StateflowState> analyzer) {
		for (StateflowNodeBase node : chart.getNodes()) {
			if (node instanceof StateflowState) {
				StateflowState state = (StateflowState) node;
				analyzer.accept(state);
				if (state.isSubChart()) {
					analyzeStatesInChart(state.getSubViewer(), analyzer);
				}
			}
		}
	}
}
