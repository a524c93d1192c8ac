/*
 * Streams import infos from three providers into the base class upload buffer: findings and
 * metrics, process steps, and library infos. Each provider's infos are produced lazily by its
 * iterator, added one by one, and flushed to the server in batches. The base class opens the
 * session before processResults and commits it afterwards, flushing any remaining infos, and the
 * result is the finding and metric input root.
 */
package org.solmerio.engine.service.external;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * Publishes external analysis results to Melnevo.
 */
@ASolmeRioProcessor(description = "Publishes analysis results to a Melnevo instance.")
public class ExternalAnalysisResultsPublisher extends ExternalAnalysisResultsPublisherBase<ITextResource> {

	@ASolmeRioParameterObject
	public final ExternalFindingAndMetricSupport externalFindingAndMetricSupport = new ExternalFindingAndMetricSupport();

	@ASolmeRioParameterObject
	public final ExternalLibraryInfoSupport externalLibraryInfoSupport = new ExternalLibraryInfoSupport();

	@ASolmeRioParameterObject
	public final ProcessStepSupport processStepSupport = new ProcessStepSupport();

	/** Processes all providers and returns the root of the finding and metric input. */
	@Override
	protected ITextResource processResults() throws SolmeRioException {
		// Order matters: addInfo rejects a second info for an already reported uniform path, so a
		// path keeps the info from the earliest provider in this order.
		processAnalysisInfoProviders(externalFindingAndMetricSupport, processStepSupport, externalLibraryInfoSupport);
		return externalFindingAndMetricSupport.getRoot();
	}

	private void processAnalysisInfoProviders(ExternalAnalysisInfoProviderBase<?, ?>... providers)
			throws SolmeRioException {
		for (ExternalAnalysisInfoProviderBase<?, ?> provider : providers) {
			processExternalAnalysisInfos(provider.generateExternalAnalysisImportInfos(getLogger()));
		}
	}

	private void processExternalAnalysisInfos(Iterable<ExternalAnalysisImportInfo<?>> infos) throws SolmeRioException {
		for (ExternalAnalysisImportInfo<?> info : infos) {
			addInfo(info);

			// Checked after every info, so no more than 50 infos are buffered before an upload.
			performUploadIfRequired();
		}
	}
}
