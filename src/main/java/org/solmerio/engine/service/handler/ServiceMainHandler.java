package org.solmerio.engine.service.handler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The request router of the {@link org.solmerio.engine.service.ServiceServer}.
 * A request for {@code /<prefix><id>...} goes to the global service, one for
 * {@code /<prefix>p/<project>/<id>...} to the project service registered for
 * that id in the {@link ServiceRegistry}; the service sees the rest of the path
 * as its target. The caller is authenticated by session cookie or by basic
 * authentication with an access key; all services but the anonymous ones
 * require a user, project services the permission to view the project. Each
 * call is written to the service log.
 */
public class ServiceMainHandler extends AbstractHandler {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ServiceMainHandler.class);

	/** The page browsers are sent to when they are not logged in. */
	private static final String LOGIN_PAGE = "login.html";

	/** The request attribute by which Jetty reads the multipart configuration. */
	private static final String MULTIPART_CONFIG_ATTRIBUTE = "org.eclipse.jetty.multipartConfig";

	/** Prefix of the request headers handed on to the services. */
	private static final String X_HEADER_PREFIX = "x-";

	/** The storage system provider. */
	private final IStorageSystemProvider storageSystemProvider;

	/** The specification loader. */
	private final SpecificationLoader specificationLoader;

	/** The URL prefix of all services: empty or ending with a slash. */
	private final String urlPrefix;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** The lock provider. */
	private final ILockProvider lockProvider;

	/** The message broker. */
	private final IMessageBroker messageBroker;

	/** Configuration of the temporary storage of multipart uploads. */
	private final MultipartConfigElement multipartConfig = new MultipartConfigElement(
			System.getProperty("java.io.tmpdir"));

	/** Constructor. */
	public ServiceMainHandler(IStorageSystemProvider storageSystemProvider,
			SpecificationLoader specificationLoader, String urlPrefix, ServerConfiguration serverConfiguration,
			ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {
		this.storageSystemProvider = storageSystemProvider;
		this.specificationLoader = specificationLoader;
		this.urlPrefix = urlPrefix;
		this.serverConfiguration = serverConfiguration;
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		AuthenticationRequestHandler.registerCacheListeners(messageBroker);
	}

	/** {@inheritDoc} */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		baseRequest.setHandled(true);
		long start = System.currentTimeMillis();
		RecordingLogger logger = new RecordingLogger(target);
		EHttpMethod method = parseMethod(request.getMethod());
		String username = null;
		String serviceTarget = StringUtils.stripPrefix(target, "/");
		Class<? extends ISolmeRioService> serviceClass = null;
		HttpResult result;
		try {
			if (method == null) {
				throw new ServiceException("Unsupported HTTP method " + request.getMethod(), 405);
			}
			if (!serviceTarget.startsWith(urlPrefix)) {
				throw new ServiceNotFoundException("No service for " + target);
			}
			Pair<String, String> projectAndTarget = ServiceHandlerUtils
					.determineProject(StringUtils.stripPrefix(serviceTarget, urlPrefix));
			String project = projectAndTarget.getFirst();
			serviceTarget = projectAndTarget.getSecond();
			Pair<String, Class<? extends ISolmeRioService>> service = findService(project, serviceTarget);
			serviceClass = service.getSecond();

			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(storageSystemProvider);
			UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
			User user = AuthenticationRequestHandler.getAuthenticatedUser(request,
					globalStorageSystem.openGlobalIndex(SessionIndex.class, null),
					globalStorageSystem.openGlobalIndex(AccessKeyIndex.class, null), userIndex);
			if (user == null && !serviceClass.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
				result = createLoginRequiredResult(method, request);
			} else {
				globalStorageSystem.openGlobalIndex(ServiceLoadIndex.class, null).recordServiceCall(start);
				if (user != null) {
					username = user.getUsername();
					globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class, null).setValue(username,
							start);
					if (project != null) {
						globalStorageSystem.openGlobalIndex(ProjectUserActivityIndex.class, null)
								.recordActivity(project, username, start);
					}
				}
				// The service sees the path after its id, without the separating slash.
				String queryTarget = StringUtils.stripPrefix(
						StringUtils.stripPrefix(serviceTarget, service.getFirst()), "/");
				HttpQuery query = createQuery(method, queryTarget, request, baseRequest);
				result = processService(serviceClass, query, project, user, globalStorageSystem, logger);
			}
		} catch (ServiceException e) {
			e.setUser(username);
			result = createErrorResult(e, e.getHttpResponseCode(), e.isStackTraceHidden(), logger);
		} catch (StorageException | RuntimeException | AssertionError e) {
			LOGGER.error("Error processing " + request.getMethod() + " " + target + ": " + e.getMessage(), e);
			result = createErrorResult(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, false, logger);
		}
		ServiceLoadRecorder.getInstance().recordServiceCall(username, start);
		// the call stands in the service log once the client has its answer
		writeServiceLog(serviceTarget, request, username, logger, method, serviceClass);
		result.commit(response);
	}

	/** Returns the method enum for the HTTP method, or null if not supported. */
	private static EHttpMethod parseMethod(String method) {
		for (EHttpMethod httpMethod : EHttpMethod.values()) {
			if (httpMethod.name().equalsIgnoreCase(method)) {
				return httpMethod;
			}
		}
		return null;
	}

	/** Returns the prefix and class of the service for the target in the project (or globally, if null). */
	private static Pair<String, Class<? extends ISolmeRioService>> findService(String project, String target)
			throws ServiceNotFoundException {
		Pair<String, Class<? extends ISolmeRioService>> service;
		if (project == null) {
			service = ServiceRegistry.getInstance().findGlobalService(target);
		} else {
			service = ServiceRegistry.getInstance().findProjectService(target);
		}
		if (service == null) {
			throw new ServiceNotFoundException("No service found for " + target);
		}
		return service;
	}

	/**
	 * Answers a request without a logged in user: a browser asking for a page
	 * is sent to the login page, other clients are asked for basic
	 * authentication.
	 */
	private HttpResult createLoginRequiredResult(EHttpMethod method, HttpServletRequest request) {
		if (method == EHttpMethod.GET && parseAcceptedTypes(request).contains(EMimeType.HTML)) {
			return HttpResult.createRedirect(LOGIN_PAGE, urlPrefix);
		}
		HttpResult result = new HttpResult(EMimeType.PLAIN, "Authentication required");
		result.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
		result.addCustomHeader(HttpHeader.WWW_AUTHENTICATE.asString(), "Basic realm=\"Melnevo\"");
		return result;
	}

	/**
	 * Runs the service; for a project service the user must be allowed to view
	 * the project.
	 */
	private HttpResult processService(Class<? extends ISolmeRioService> serviceClass, HttpQuery query,
			String project, User user, SchemaAwareStorageSystem globalStorageSystem, RecordingLogger logger)
			throws ServiceException, StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		String projectId = null;
		if (project != null) {
			ProjectInfo projectInfo = projectIndex.resolveProject(project);
			if (projectInfo == null) {
				throw new ServiceNotFoundException("Project " + project + " not found");
			}
			projectId = projectInfo.getId();
		}
		ServicePermissions permissions = new ServicePermissions(user, projectId,
				globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null), projectIndex,
				globalStorageSystem.openGlobalIndex(PermissionIndex.class, null));
		if (projectId != null && user != null && !permissions.mayReadProject(projectId)) {
			throw new UnauthorizedException(
					"User '" + user.getUsername() + "' does not have permission to view project '" + project + "'");
		}

		ISolmeRioService service;
		try {
			service = serviceClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InternalServiceException("Could not create service " + serviceClass.getName(), e);
		}
		service.init(new SolmeRioServiceInfo(permissions, storageSystemProvider, projectId, user,
				specificationLoader, serverConfiguration, logger, lockProvider, messageBroker));

		if (!(service instanceof ICacheableService)) {
			return service.process(query);
		}
		ICacheableService cacheableService = (ICacheableService) service;
		String hash = cacheableService.generateContentHash(query);
		if (hash != null && hash.equals(query.getXHeader(HttpHeader.IF_NONE_MATCH.asString().toLowerCase()))) {
			HttpResult result = new HttpResult(EMimeType.PLAIN, "");
			result.setStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
			return result;
		}
		// A copy, as services may answer with shared results such as SUCCESS.
		HttpResult result = new HttpResult(service.process(query));
		if (hash != null) {
			result.addCustomHeader(HttpHeader.ETAG.asString(), hash);
			result.addCustomHeader(HttpHeader.CACHE_CONTROL.asString(),
					"private, max-age=" + cacheableService.getMaxCacheSeconds(query));
		}
		return result;
	}

	/** Creates the query handed to the service. */
	private HttpQuery createQuery(EHttpMethod method, String target, HttpServletRequest request,
			Request baseRequest) throws ServiceException {
		EMimeType contentType = parseMimeType(request.getContentType());
		String content = null;
		PairList<String, LazyMultiPartContent> multipartData = new PairList<>();
		try {
			if (contentType == EMimeType.MULTIPART_FORM_DATA) {
				baseRequest.setAttribute(MULTIPART_CONFIG_ATTRIBUTE, multipartConfig);
				for (Part part : request.getParts()) {
					multipartData.add(part.getName(), new LazyMultiPartContent(part));
				}
			} else {
				content = new String(FileSystemUtils.readStreamBinary(request.getInputStream()),
						StandardCharsets.UTF_8);
			}
		} catch (IOException | ServletException | IllegalStateException e) {
			throw new ServiceException("Could not read the request content: " + e.getMessage(), e,
					HttpServletResponse.SC_BAD_REQUEST);
		}

		Map<String, String> cookies = new HashMap<>();
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
		HttpQuery query = new HttpQuery(method, target, content, contentType,
				new HashMap<>(request.getParameterMap()), multipartData, parseAcceptedTypes(request), cookies);
		for (String header : Collections.list(request.getHeaderNames())) {
			if (header.toLowerCase().startsWith(X_HEADER_PREFIX)
					|| header.equalsIgnoreCase(HttpHeader.IF_NONE_MATCH.asString())) {
				query.appendXHeader(header.toLowerCase(), request.getHeader(header));
			}
		}
		return query;
	}

	/** Returns the mime type of a content type header value, or null if unknown. */
	private static EMimeType parseMimeType(String contentType) {
		if (contentType == null) {
			return null;
		}
		String type = contentType.split(";", 2)[0].trim();
		for (EMimeType mimeType : EMimeType.values()) {
			if (mimeType.getType().equalsIgnoreCase(type)) {
				return mimeType;
			}
		}
		return null;
	}

	/** Returns the known mime types of the accept header of the request. */
	private static List<EMimeType> parseAcceptedTypes(HttpServletRequest request) {
		List<EMimeType> acceptedTypes = new ArrayList<>();
		String accept = request.getHeader(HttpHeader.ACCEPT.asString());
		if (accept != null) {
			for (String type : accept.split(",")) {
				EMimeType mimeType = parseMimeType(type);
				if (mimeType != null) {
					acceptedTypes.add(mimeType);
				}
			}
		}
		return acceptedTypes;
	}

	/**
	 * Creates the plain text answer to a failed call; server errors carry the
	 * stack trace unless it is hidden.
	 */
	private static HttpResult createErrorResult(Throwable e, int statusCode, boolean stackTraceHidden,
			RecordingLogger logger) {
		String message = e.getMessage();
		if (statusCode >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
			logger.error(message, e);
			if (!stackTraceHidden) {
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				message += StringUtils.LINE_SEPARATOR + stackTrace;
			}
		} else {
			logger.warn(message);
		}
		HttpResult result = new HttpResult(EMimeType.PLAIN, StringUtils.emptyIfNull(message));
		result.setStatusCode(statusCode);
		return result;
	}

	/** Writes the call to the service log and, for critical events, to the critical event log. */
	private void writeServiceLog(String target, HttpServletRequest request, String username,
			RecordingLogger logger, EHttpMethod method, Class<? extends ISolmeRioService> serviceClass) {
		String criticalEventMessage = null;
		if (method != null && serviceClass != null) {
			PairList<Class<? extends ISolmeRioService>, String> criticalEvents = ServiceRegistry.getInstance()
					.getCriticalEventServices().get(method);
			if (criticalEvents != null) {
				for (int i = 0; i < criticalEvents.size(); i++) {
					if (criticalEvents.getFirst(i) == serviceClass) {
						criticalEventMessage = criticalEvents.getSecond(i);
					}
				}
			}
		}
		try {
			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(storageSystemProvider);
			ServiceHandlerUtils.writeServiceLog(target, request, StringUtils.emptyIfNull(username), logger, method,
					criticalEventMessage, globalStorageSystem.openGlobalIndex(ServiceLogIndex.class, null),
					globalStorageSystem.openGlobalIndex(CriticalEventLogIndex.class, null),
					serverConfiguration.getServiceLogLevel(), serverConfiguration.isServiceLogIncludeUsers());
		} catch (StorageException e) {
			LOGGER.error("Error writing service log: " + e.getMessage(), e);
		}
	}
}
