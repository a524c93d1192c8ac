/*
 * Returns either every key of the project's issues index or the single issue stored under the id
 * given as the request target.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides access to issues.
 */
@ASolmeRioService(id = "issues", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides access to Bug tracker issues.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Issue", description = "Returns the issue with the ID provided after the slash. If no issue ID is provided, returns the list of all available issue IDs.")
public class IssueService extends SolmeRioServiceBase {

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws StorageException {
        IssueIndex issueIndex = openIndexInProject("issues", IssueIndex.class, null);

        String issueId = query.getTarget();

        // An empty target, meaning nothing after the service path, lists all keys instead of
        // looking up a single issue.
        if (StringUtils.isEmpty(issueId)) {
            return serializeObjectToHttp(issueIndex.getAllKeys(), query);
        }

        // Any other target is used unchanged as the key; the stored value is cast to MelnevoIssue
        // and serialized as a whole.
        MelnevoIssue issue = (MelnevoIssue) issueIndex.getValue(issueId);

        return serializeObjectToHttp(issue, query);
    }

}
