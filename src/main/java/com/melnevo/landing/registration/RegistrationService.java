/*
 * Registers a new user on a demo server through an anonymous PUT request whose body is a JSON
 * object. process first checks the registration server option, then the HTTP method, and then
 * hands the users index to registerUser. registerUser validates the email and username and rejects
 * an existing username. It then creates a random password, mails it, optionally subscribes the
 * address to newsletters, and only then adds the user to the configured groups and stores it.
 * Input problems come back as a serialized message string rather than as an exception.
 */
package com.melnevo.landing.registration;

import com.melnevo.core.mail.MailTemplateUtils;
import com.melnevo.landing.mailchimp.MailChimpGrouping;
import com.melnevo.landing.mailchimp.MailChimpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to register users on the demo server.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "register", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to register new users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Registeres a new user.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RegistrationService.USERNAME_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "The username to use for the newly registered user."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.EMAIL_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "The email address to save as contact for the new user. This address will be subscribed to the newsletter if the user so chose."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.BLOG_PARAMETER, methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the blog newsletter."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.NEWS_PARAMETER, methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the news newsletter.") })
public class RegistrationService extends SolmeRioServiceBase {

	/** Parameter whether the user wants to subscribe to newsletters. */
	protected static final String NEWS_PARAMETER = "news";

	/** Parameter whether the user wants to subscribe to blog updates. */
	protected static final String BLOG_PARAMETER = "blog";

	/** Parameter name for the username parameter. */
	protected static final String USERNAME_PARAMETER = "username";

	/** Parameter name for the email parameter. */
	protected static final String EMAIL_PARAMETER = "emailAddress";

	// Passed as the list id to MailChimpUtils.subscribeUser.
	private static final String MAILCHIMP_LIST_ID = "<MAILCHIMP_LIST_ID>";

	// Passed as the grouping id of MailChimpGrouping, not as the list id.
	private static final String LIST_ID = "<MAILCHIMP_GROUPING_ID>";

	private static final String DEMO_SERVER_URL = "http://demo.example";

	private static final String SUPPORT_MAIL = "support@vendor.example";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Runs before the method check, so while registration is disabled every request fails with
		// ServiceNotFoundException, whatever its method.
		checkRegistrationEnabled(getGlobalStorageSystem());

		query.checkMethod(EHttpMethod.PUT);

		UserIndex userIndex = openIndexGlobal("users", UserIndex.class, null);
		return registerUser(query, userIndex);
	}

	/**
	 * Checks if the {@link RegistrationService} is enabled. If not, throws an {@link ServiceNotFoundException}.
	 */
	public static void checkRegistrationEnabled(SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceNotFoundException, StorageException {
		boolean registrationEnabled = getRegistrationOptions(globalStorageSystem).enabled;
		if (!registrationEnabled) {
			throw new ServiceNotFoundException("User registration not enabled.");
		}
	}

	private static String getMailChimpAPIKey(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return getRegistrationOptions(globalStorageSystem).mailChimpApiKey;
	}

	private static RegistrationOptions getRegistrationOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		// Reads the "registration.options" option of the "server" scope into RegistrationOptions
		// on every call, so the enabled flag, the MailChimp key and the group list are each
		// fetched separately from the option index.
		RegistrationOptions option = ServerOptionRegistry.getInstance().getOption("server",
				"registration.options", null, RegistrationOptions.class, optionIndex);
		return option;
	}

	private HttpResult registerUser(HttpQuery query, UserIndex userIndex) throws StorageException, ServiceException {
		// A body that is not valid JSON ends the request here with an InternalServiceException.
		Map<String, String> queryContent = getContentFromQuery(query);

		String emailAddress = queryContent.get(EMAIL_PARAMETER);
		if (StringUtils.isEmpty(emailAddress)) {
			// Input errors are returned as ordinary serialized results, so a caller tells them
			// from SUCCESS by the returned content.
			return serializeObjectToHttp("Email adress may not be empty", query);
		}

		String username = queryContent.get(USERNAME_PARAMETER);
		if (StringUtils.isEmpty(username)) {
			return serializeObjectToHttp("Username may not be empty", query);
		}

		// Done before the password and mail steps, so a taken username produces no mail and no
		// subscription.
		if (userIndex.getValue(username) != null) {
			return serializeObjectToHttp("A user with the username '" + username + "' already exists.", query);
		}

		User user = new User(username, "", "", emailAddress, "");
		// The plain password exists only in this local variable and in the welcome mail; the user
		// keeps only the authenticator derived from it.
		String password = setRandomPassword(user);

		// Mail goes out before anything is stored: if sending fails, no user is written and the
		// same username can be tried again.
		if (!MailTemplateUtils.sendWelcomeMail(user, password, getGlobalStorageSystem(), getLogger(), DEMO_SERVER_URL,
				SUPPORT_MAIL)) {
			return serializeObjectToHttp(
					"A problem occurred when sending you your login information, please try again!", query);
		}

		// An IOException from MailChimp surfaces here as an InternalServiceException after the
		// welcome mail was already sent, and the user is then not stored.
		subscribeToNewsletter(queryContent, emailAddress);

		// Storing comes last, so the user index only gains a user after mail and subscription have
		// both succeeded.
		finalizeUser(userIndex, user);

		return SUCCESS;
	}

	/** Adds the user to the configured groups and stores it in the given index. */
	public void finalizeUser(UserIndex userIndex, User user) throws StorageException {
		getLogger().info("Creating user " + user.getUsername());

		// Group membership is written to the group index before the user itself is saved.
		addToGroups(user);

		userIndex.setUser(user, getServiceInfo().getMessageBroker());
	}

	/** Sets a random password for the given user and returns it. */
	public String setRandomPassword(User user) {
		// Looks up the authenticator registered under "HashedStored" and uses it to turn the plain
		// password into the user's stored authenticator.
		IUserAuthenticator authenticator = AuthenticationManager.getInstance().getAuthenticator("HashedStored");

		// Ten random characters, returned so the caller can put them into the welcome mail.
		String password = StringUtils.randomString(10);
		user.setAuthenticator(authenticator.generateNewAuthenticator(password));
		return password;
	}

	/**
	 * Parses a map from {@link String} to {@link String} from the JSON content of the given query
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getContentFromQuery(HttpQuery query) throws InternalServiceException {
		try {
			Map<String, String> content = (Map<String, String>) JsonUtils.deserializeFromJSON(query.getContent(),
					Map.class);
			return content;
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private void subscribeToNewsletter(Map<String, String> queryContent, String emailAddress)
			throws StorageException, InternalServiceException {
		// Only the presence of the key counts and its value is ignored, so a body with "blog":
		// false still subscribes to the blog group.
		boolean subscribeBlogNewsletter = queryContent.containsKey(BLOG_PARAMETER);
		boolean subscribeNewsNewsletter = queryContent.containsKey(NEWS_PARAMETER);
		// With neither key present, MailChimp is not contacted and the API key is never read.
		if (!subscribeBlogNewsletter && !subscribeNewsNewsletter) {
			return;
		}
		try {
			List<String> groups = new ArrayList<>();
			if (subscribeBlogNewsletter) {
				groups.add("CQSE Software Quality Blog Posts");
			}
			if (subscribeNewsNewsletter) {
				groups.add("Melnevo Updates and Releases");
			}

			// Holds one group name per chosen flag, e.g. two names when both "blog" and "news" are
			// present.
			MailChimpGrouping grouping = new MailChimpGrouping(LIST_ID,
					CollectionUtils.toArray(groups, String.class));
			MailChimpUtils.subscribeUser(getMailChimpAPIKey(getGlobalStorageSystem()), MAILCHIMP_LIST_ID, emailAddress,
					grouping);
		} catch (IOException e) {
			throw new InternalServiceException("Error contacting Mailchimp API: " + e.getMessage());
		}
	}

	private void addToGroups(User user) throws StorageException {
		// Uses the group names from the registration option; an empty list leaves the user in no
		// group.
		List<String> groups = getRegistrationOptions(getGlobalStorageSystem()).getGroups();
		UserGroupIndex groupIndex = openIndexGlobal("user-groups", UserGroupIndex.class, null);

		for (String groupName : groups) {
			// The group is looked up by its configured name in the "user-groups" index.
			UserGroup group = groupIndex.getValue(groupName);
			user.addGroup(group);
			// The link is kept on both sides: the user lists the group and the group lists the
			// user, and each group is written back right away.
			group.addUser(user);
			groupIndex.setValue(groupName, group);
		}
	}

}
