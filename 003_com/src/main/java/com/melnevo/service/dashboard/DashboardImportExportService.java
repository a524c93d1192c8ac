/*
 * Serves dashboard and template files over HTTP. GET exports one stored descriptor as a download,
 * and POST imports one or more uploaded descriptors. An export chooses between the template index
 * and the dashboard index from the target's file extension, then wraps the descriptor in a version
 * container. An import reads every multipart part of the descriptor parameter and decides for each
 * part whether to store it as a template or parse it as a dashboard. The import answers with the
 * result of redirectIfInteractive, whose target is set by the last dashboard part or, if there is
 * none, the templates page.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateUtils;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for obtaining an export of a dashboard and performing an import of the same data. */
@ASolmeRioService(id = "dashboard-export", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for obtaining an export of a dashboard or a "
		+ "template and performing an import of the same data.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
				returnValue = "The descriptor of the dashboard or template as a download.",
				description = "Returns the descriptor of for the dashboard as a .tsdashboard file "
						+ "or the template as a .tstemplate file. The dashboard or template must be JSON encoded "
						+ "and submitted within an XML Melnevo Version Container."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
				returnValue = "Redirects to the dashboard/templates overview page.",
				description = "In case of dashboard or template adds the uploaded "
						+ "descriptor to the list of dashboards/templates. "
						+ "Note, that the descriptor must be JSON encoded and packaged within an "
						+ "XML Melnevo Version Container.") })
public class DashboardImportExportService extends DashboardServiceBase {

	// Any export target that does not end with the template suffix is handled as a dashboard.
	private static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";
	private static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/** Dashboard descriptor parameter */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and POST are served; every other HTTP method raises
		// MethodNotSupportedException.
		switch (query.getMethod()) {
		case GET:
			return exportFile(query);
		case POST:
			return importFiles(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	// An upload counts as a template when its decoded text contains the fully qualified template
	// descriptor class name anywhere; every other upload goes to the dashboard path. The bytes are
	// decoded with the platform default charset.
	private static boolean isTemplateByContent(byte[] descriptorData) throws InternalServiceException {
		String content = new String(descriptorData);
		return content.contains(DashboardTemplateDescriptor.class.getName());
	}

	/** Get the data of the dashboard descriptor contained in the <code>query</code>. */
	private static List<byte[]> getFilesDescriptorData(final HttpQuery query) throws InternalServiceException {

		// All parts submitted under the descriptor parameter are returned, which is how several
		// files can be imported in one request.
		List<byte[]> descriptor = HttpRequestUtils
				.getMultipartDataForParameterName(PARAM_DASHBOARD_DESCRIPTOR, query);

		// A request with no such part fails here instead of producing an empty import.
		if (descriptor.isEmpty()) {
			throw new InternalServiceException("No descriptor data given");
		}

		return descriptor;
	}

	/**
	 * Imports the given dashboard and template files supplied as multipart POST data.
	 *
	 * @throws StorageException
	 *             in case an error occurs during processing of the
	 *             request.
	 */
	private HttpResult importFiles(HttpQuery query) throws StorageException, ServiceException {
		List<byte[]> descriptorData = DashboardImportExportService
				.getFilesDescriptorData(query);
		// The templates page is the default target and stays the result when every part is a
		// template.
		HttpResult redirect = redirectIfInteractive(query, "/dashboard.html#templates");
		for (byte[] data : descriptorData) {
			// Parts are stored one at a time, so an exception on a later part leaves the earlier
			// parts already saved.
			if (isTemplateByContent(data)) {
				DashboardTemplateUtils.saveDashboardTemplate(data, getGlobalStorageSystem());
			} else {
				// Each dashboard replaces the redirect, so with several dashboards the response
				// points to the last one imported.
				redirect = importDashboard(data, query);
			}
		}
		return redirect;
	}

	private HttpResult importDashboard(byte[] descriptorData, HttpQuery query)
			throws StorageException, InternalServiceException {
		DashboardIndex dashboardIndex = openDashboardIndex();

		// Parses the version-container XML into a dashboard descriptor for the current descriptor
		// version; the cast assumes fromXml yields that class.
		DashboardDescriptor descriptor =
				(DashboardDescriptor) MelnevoVersionContainer.fromXml(descriptorData,
						DashboardDescriptor.class,
						EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");
		UserIndex userIndex = (UserIndex) getGlobalStorageSystem().openIndex("users",
				UserIndex.class, null);
		// The importing user always becomes the author, whatever the file says.
		descriptor.author = getUser().getUsername();
		// The uploaded owner is kept only when the importer has admin-users permission and that
		// owner exists in the user index; otherwise the importer becomes owner. Example: a
		// non-admin importing a file owned by another user ends up owning the dashboard.
		if (!getPermissions().hasAdminUsersPermission()
				|| userIndex.getValue(descriptor.owner) == null) {
			descriptor.owner = getUser().getUsername();
		}

		String qualifiedName = descriptor.getQualifiedName();
		// The qualified name is both the storage key and, URL-encoded, the id in the redirect that
		// shows the new dashboard.
		dashboardIndex.setValue(qualifiedName, descriptor);
		String url = "/dashboard.html#show?id=" + ServiceUtils.encodeURL(qualifiedName);
		return redirectIfInteractive(query, url);
	}

	/**
	 * Generates an export of a dashboard or template.
	 *
	 * @throws ServiceNotFoundException
	 *             if the requested dashboard/template could not be found.
	 */
	private HttpResult exportFile(HttpQuery query) throws StorageException,
			ServiceException {

		// Example: the target "/team/Overview.tsdashboard" becomes "team/Overview.tsdashboard"
		// here and then "team/Overview" once the suffix is stripped.
		String target = StringUtils.stripPrefix(query.getTarget(), "/");
		// After the leading slash is removed, another slash must remain, so a bare name without a
		// qualifying part fails the assertion.
		CCSMAssert.isTrue(target.contains("/"), "Expected qualified dashboard name");
		if (target.endsWith(FILE_EXTENSION_TEMPLATE)) {
			String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_TEMPLATE);
			return exportDashboardTemplate(dashboardName);
		} else {
			String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_DASHBOARD);
			return exportDashboard(dashboardName);
		}
	}

	private HttpResult exportDashboard(String dashboardName) throws
			StorageException, ServiceException {
		DashboardIndex dashboardIndex = openDashboardIndex();
		DashboardDescriptor descriptor = dashboardIndex.getValue(dashboardName);
		if (descriptor == null) {
			throw new ServiceNotFoundException("No dashboard of name " + dashboardName + " found!");
		}
		// READ access is checked before any content is formatted or returned.
		checkDashboardAccess(descriptor, EDashboardAccessRight.READ);
		try {
			// Only the descriptor instance being exported gets pretty-printed JSON for a readable
			// file; a formatting failure is reported as an internal service error.
			descriptor.descriptorJSON = JsonUtils.prettyPrintJSON(descriptor.descriptorJSON);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		HttpResult result = MelnevoVersionContainer.toHttpResult(descriptor, EDashboardDescriptorVersion.CURRENT_VERSION,
				"descriptorJSON");
		result.addFileDownloadHeader();
		return result;
	}

	// Unlike the dashboard export, this path performs no access check and leaves the JSON as
	// stored.
	private HttpResult exportDashboardTemplate(String templateName) throws
			StorageException, ServiceNotFoundException {
		DashboardTemplateIndex dashboardTemplateIndex = openDashboardTemplateIndex();
		DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getValue(templateName);
		if (descriptor == null) {
			throw new ServiceNotFoundException("No dashboard template of name " + templateName + " found!");
		}
		HttpResult result = MelnevoVersionContainer.toHttpResult(descriptor,
				EDashboardTemplateDescriptorVersion.CURRENT_VERSION, "descriptorJSON");
		result.addFileDownloadHeader();
		return result;
	}
}
