/*
 * Reads bug-tracker issues from the project's issue index after checking read permission on the
 * current project. With an empty target it returns all issue keys, or only their count when the
 * "count" parameter is true. With a target it returns that single issue, wrapped so its user
 * aliases are resolved. An unknown ID is serialized as null rather than treated as an error.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to access the {@link MelnevoIssue}s from the
 * {@link IssueIndex}.
 */
@ASolmeRioService(id = "issues", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Provides access to Bug tracker issues.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "UserResolvedMelnevoIssue", description = "Returns the issue with the ID provided after the slash. If no issue ID is "
		+ "provided, returns the list of all available issue IDs.")
@ASolmeRioServiceParameterDoc(name = "count", description = "If no ID is provided and this parameter is set to true, the overall " +
		"number of issues in the project is returned instead of the list of issues")
public class IssueService extends SolmeRioServiceBase {

	/**
	 * If no ID is provided and this parameter is set to true, the overall
	 * number of issues in the project is returned instead of the list of
	 * issues.
	 */
	public static final String COUNT_PARAMETER = "count";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		String issueId = query.getTarget();
		// A null or empty target selects listing mode, so "issues" and "issues/" both list the
		// keys.
		if (StringUtils.isEmpty(issueId)) {
			// All keys are loaded even when only their count is returned.
			List<String> allKeys = issueIndex.getAllKeys();
			// For example, three stored issues with count=true give the response 3 instead of the
			// three keys.
			if (query.getBooleanParameter(COUNT_PARAMETER)) {
				return serializeObjectToHttp(allKeys.size(), query);
			}
			return serializeObjectToHttp(allKeys, query);
		} else {
			MelnevoIssue issue = issueIndex.getValue(issueId);
			// Only a found issue is wrapped. When getValue returns null, that null goes straight
			// to serialization.
			if (issue != null) {
				// A new alias lookup is created for each request, built from the global storage
				// system.
				issue = new UserResolvedMelnevoIssue(issue, UserAliasLookup.createInstance(getGlobalStorageSystem()));
			}
			return serializeObjectToHttp(issue, query);
		}
	}

}
