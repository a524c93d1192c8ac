/*
 * Returns, for a GET request, display strings of visible users that match a search token, up to a
 * limit. It reads the required token, a result limit that defaults to 50, and a regex flag, and
 * turns the token into a predicate on each user's string form. The visible users are filtered,
 * sorted by full name, cut to the limit and mapped through toWebUIString.
 */
package com.melnevo.service.user;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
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
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Returns auto completion suggestions for Teamscle users based on a query.
 */
@ASolmeRioService(id = "user-search-autocomplete", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDoc(description = "Returns auto completion suggestions for Teamscle users."
		+ " The users are formatet as Firstname Lastname [username].", method = EHttpMethod.GET, returnValue = "List<String>")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(description = "For non admins it is necessary to specifiy the projects to determine the relevant users."
				+ "", name = UserAutocompletionService.PROJECTS_PARAMETER, methods = EHttpMethod.GET),
	@ASolmeRioServiceParameterDoc(description = "The query parameter to do the search. Can be part of a "
				+ "username or a regex.", name = UserAutocompletionService.QUERY_PARAMETER, methods = EHttpMethod.GET),
	@ASolmeRioServiceParameterDoc(description = "How many suggestions should be returned.", name = UserAutocompletionService.MAX_RESULTS_PARAMETER, methods = EHttpMethod.GET),
	@ASolmeRioServiceParameterDoc(description = "Whether the query parameter is a regex or not.", name = UserAutocompletionService.REGEX_PARAMETER, methods = EHttpMethod.GET), })
public class UserAutocompletionService extends SolmeRioServiceBase {

	// These names are used both in the documentation annotations and when reading the query.
	protected static final String QUERY_PARAMETER  = "token";
	protected static final String PROJECTS_PARAMETER = "projects";
	protected static final String MAX_RESULTS_PARAMETER = "max_matches";
	protected static final String REGEX_PARAMETER = "regex";

	// Used as the limit when the request does not send max_matches.
	private static final int MAX_RESULTS              = 50;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(UserAutocompletionService.QUERY_PARAMETER);
		String queryTerm = query.getStringParameter(QUERY_PARAMETER);
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS);
		boolean regex = query.getBooleanParameter(REGEX_PARAMETER);

		Predicate<User> filter = getFilter(queryTerm, regex);

		// Only users the caller may see are candidates, so the search never returns users hidden
		// by the permission configuration.
		List<User> visibleUsers = getPermissions().getVisibleUsers(openGlobalIndex(UserIndex.class, null));
		return serializeObjectToHttp(filterUsersByQuerySearchTerm(filter, visibleUsers, maxResults), query);
	}

	private static List<String> filterUsersByQuerySearchTerm(Predicate<User> filter, List<User> users, int maxResults) {
		// Sorting by full name happens before the limit, so the limit keeps the alphabetically
		// first matches. With matches Carl, Anna and Bob and a limit of 2, the result is Anna and
		// Bob. The String comparison is case-sensitive.
		return users.stream().filter(filter).sorted((u1, u2) -> {
			return u1.getFullName().compareTo(u2.getFullName());
		}).limit(maxResults).map(User::toWebUIString).collect(Collectors.toList());
	}

	private static Predicate<User> getFilter(String queryTerm, boolean regex) {
		if (regex) {
			try {
				// The regex is matched without regard to case, including Unicode case, and may
				// match anywhere in user.toString() because find is used.
				Pattern pattern = Pattern.compile(queryTerm, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				return user -> pattern.matcher(user.toString()).find();
			} catch (PatternSyntaxException e) {
				// An invalid regex gives a predicate that rejects every user, so the response is
				// an empty list instead of an error.
				return user -> false;
			}
		} else {
			// Plain mode is a case-insensitive substring test that lowercases both sides, so an
			// empty token matches every visible user.
			return user -> user.toString().toLowerCase().contains(queryTerm.toLowerCase());
		}

	}

}
