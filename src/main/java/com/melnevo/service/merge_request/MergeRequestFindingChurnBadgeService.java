/*
 * Renders an SVG badge that summarizes the findings delta of a proposed merge. The base class
 * hands processCommitDelta the source and target commits. MergeRequestFindingChurnCalculator
 * computes the delta for them with default filter settings. One shared FindingBadgeCreator then
 * turns that delta into SVG, which is returned with the SVG MIME type.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import java.io.IOException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service object for {@link MergeRequestFindingChurnCalculator}.
 */
@ASolmeRioService(id = "finding-merge-request-badge.svg", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings " +
		"(newly added, unmodified, and deleted findings). " +
		"Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class MergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	/**
	 * A single static creator is built once and reused by every request to this service.
	 */
	private static final FindingBadgeCreator FINDING_BADGE_CREATOR = new FindingBadgeCreator(true);

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {
		// Default FindingsFilterSettings are used here, so unlike the finding-churn service, no
		// filter parameters from the request affect the badge.
		FindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
				new FindingsFilterSettings(), new FindingsCalculationInfo(getServiceInfo()));

		try {
			// The badge content depends only on the computed delta; the query is not consulted for
			// rendering.
			return new HttpResult(EMimeType.SVG, FINDING_BADGE_CREATOR.createBadge(delta));
		} catch (IOException e) {
			// An IOException from badge rendering is wrapped so that callers only ever see service
			// exceptions from this method.
			throw new InternalServiceException("Could not create finding badge.", e);
		}
	}
}
