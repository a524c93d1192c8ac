/*
 * Returns the findings delta of a proposed merge as a serialized object. The base class supplies
 * the source and target commits to processCommitDelta. FindingsFilterSettings is built from the
 * request and, together with calculation info derived from the service info, is passed to
 * MergeRequestFindingChurnCalculator. The resulting FindingDelta is serialized according to the
 * query.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service object for {@link MergeRequestFindingChurnCalculator}.
 */
@ASolmeRioService(id = "finding-merge-request-churn", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates a findings delta (newly added or deleted findings and unchanged findings in modified code) " +
		"for a given proposed merge. " +
		"Findings in modified code will only be reported if the modification happened since the last common commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns a FindingDelta object containing the added/deleted findings.")
@ASolmeRioServiceParameterDocs({
        // These documented filter parameters reach the calculation through the HTTP query from
        // which FindingsFilterSettings is constructed.
        @ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. " +
                "Notation: <category>/<group>." +
                "The group part is optional. " +
                "If a category or group is given, all matching findings will be filtered out and not included in the result."),
        @ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filters. " +
                "All matching findings will be filtered out and not included in the result."),
        @ASolmeRioServiceParameterDoc(name = "regex", description = "The regexfilter. " +
                "All matching findings will be included in the result.")
})
public class MergeRequestFindingChurnService extends DirectedCommitDeltaServiceBase {
    // The base class calls this with the two commits of the merge request; the method only builds
    // the filter, runs the calculator and serializes the result.
    @Override
    protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
            CommitDescriptor targetCommit) throws StorageException, ServiceException {
        // The filter settings are built from the request here, whereas the badge service always
        // uses default settings.
        FindingsFilterSettings filterSettings = new FindingsFilterSettings(query);

        // The calculator decides which findings count as added, deleted or unchanged in modified
        // code; this method does no further filtering.
        FindingDelta mergeDelta =
                MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit, filterSettings,
                        new FindingsCalculationInfo(getServiceInfo()));

        // The output format of the delta is chosen by serializeObjectToHttp based on the query.
        return serializeObjectToHttp(mergeDelta, query);
    }
}
