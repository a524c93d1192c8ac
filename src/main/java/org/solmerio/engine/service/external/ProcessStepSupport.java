package org.solmerio.engine.service.external;

import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.core.core.APipelineSource;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A provider for process steps (e.g. manual test or review steps): each leaf of
 * the input is a step, uploaded below
 * {@link ExternalProcessStepInfo#PROCESS_PATH_PREFIX} by its id, with the
 * description, count, assessment and time stored under the keys of the same
 * name (the description defaults to the name of the node).
 */
public class ProcessStepSupport
		extends ExternalAnalysisInfoProviderBase<ISolmeRioNode, ExternalAnalysisInfoSolmeRioNodeInput> {

	/** Adds a hierarchy of process steps. */
	@ASolmeRioParameter(name = "process-steps", description = "Hierarchy whose leaves are process steps.")
	public void addProcessSteps(
			@ASolmeRioAttribute(name = "ref", description = "Reference to the generating processor.") @APipelineSource ISolmeRioNode root) {
		addInput(new ExternalAnalysisInfoSolmeRioNodeInput(root));
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos generateExternalAnalysisImportInfo(ILogger logger,
			ExternalAnalysisInfoSolmeRioNodeInput root, ISolmeRioNode step) {
		Object description = step.getValue("description");
		ExternalProcessStepInfo info = new ExternalProcessStepInfo(
				description == null ? step.getName() : description.toString(), (Integer) step.getValue("count"),
				(Assessment) step.getValue("assessment"), (Double) step.getValue("time"));
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfoProcessStepInfo(
				FileSystemUtils.concatenatePaths(ExternalProcessStepInfo.PROCESS_PATH_PREFIX, step.getId()), info));
	}
}
