/*
 * Returns up to ten autocompletion suggestions for an issue query term. The request must be a GET
 * from a user who can read the current project and must carry the term in the "token" parameter.
 * The suggestions come from an IndexAutocompleter run over the project's issue history index, and
 * the result is serialized directly.
 */
package com.melnevo.service.issues;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for providing autocompletion terms to users.
 */
@ASolmeRioService(id = "issue-query-ac", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Suggests autocompletion values for queries")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns a list of autocompletion values for queries.")
public class IssueQueryAutocompletionService extends SolmeRioServiceBase {

	/** Query term name parameter. */
	private static final String QUERY_TERM_PARAMETER_NAME = "token";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The permission check runs first, before the request is validated or any index is opened.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);
		// The "token" parameter is required, so the string read on the next line comes from the
		// request rather than a default.
		query.requireParameter(QUERY_TERM_PARAMETER_NAME);
		String queryTerm = query.getStringParameter(QUERY_TERM_PARAMETER_NAME);
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// This is a fixed upper bound on the number of suggestions; no request parameter can
		// change it.
		int maxSuggestions = 10;
		AutocompletionResult completions = new IndexAutocompleter(historyIndex, maxSuggestions)
				.getSuggestions(queryTerm);

		return serializeObjectToHttp(completions, query);
	}
}
