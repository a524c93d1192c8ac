/*
 * Exports and imports dashboards and dashboard templates as version container XML. process sends
 * GET requests to exportFile, which picks template or dashboard export from the target's file
 * extension and returns a download. It sends POST requests to importFiles, which reads every
 * uploaded descriptor part. importFiles tells templates from dashboards by searching the content
 * for the template class name. Templates are saved through DashboardTemplateUtils, while
 * dashboards are parsed, given the importing user as author and possibly as owner, and stored.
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
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for exporting and importing dashboards and templates.
 */
@ASolmeRioService(
		id = "dashboard-export", scopes = ESolmeRioServiceScope.GLOBAL,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(
		description = "Service for obtaining an export of a dashboard or a template and performing an "
				+ "import of the same data.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.GET, returnValue = "The descriptor of the dashboard or template as a download.",
				description = "Returns the descriptor of for the dashboard as a " + DashboardImportExportService.FILE_EXTENSION_DASHBOARD
						+ " file or the template as a " + DashboardImportExportService.FILE_EXTENSION_TEMPLATE
						+ " file. The dashboard or template "
						+ "must be JSON encoded and submitted within an XML Melnevo Version " + "Container."),
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.POST,
				returnValue = "Redirects to the dashboard/templates overview page.",
				description = "In case of dashboard or template adds the uploaded descriptor to the list of dashboards/"
						+ "templates. Note, that the descriptor must be JSON encoded and packaged within an XML "
						+ "Melnevo Version Container.")
})
public class DashboardImportExportService extends DashboardServiceBase {

	/** The file extension of an dashboard. */
	static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";

	/** The file extension of an dashboard template. */
	static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/** Name of the parameter used for the dashboard descriptor. */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET (export) and POST (import) are handled; any other method is rejected.
		switch (query.getMethod()) {
		case GET:
			return exportFile(query);
		case POST:
			return importFiles(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Checks whether the descriptor data sent is a template. */
	private static boolean isTemplateByContent(byte[] descriptorData) throws InternalServiceException {
		// The bytes are decoded with the platform default charset and searched for the fully
		// qualified class name of DashboardTemplateDescriptor; any upload containing that text is
		// treated as a template, anything else as a dashboard.
		String content = new String(descriptorData);
		return content.contains(DashboardTemplateDescriptor.class.getName());
	}

	/** Reads the data sent by the user */
	private static List<LazyMultiPartContent> getFilesDescriptorData(HttpQuery query) throws InternalServiceException {
		// All multipart parts named dashboardDescriptor are returned, so one POST can carry
		// several files; if there are none, an error is thrown.
		List<LazyMultiPartContent> descriptor = HttpRequestUtils.getMultipartDataForParameterName(
				PARAM_DASHBOARD_DESCRIPTOR, query);
		if (descriptor.isEmpty()) {
			throw new InternalServiceException("No descriptor data given");
		}
		return descriptor;
	}

	/**
	 * Imports the dashboard or template given by the query.
	 */
	private HttpResult importFiles(HttpQuery query) throws StorageException, ServiceException {
		List<LazyMultiPartContent> descriptorData = getFilesDescriptorData(query);

		// The default result points at the templates page. Each dashboard import replaces it, so a
		// mixed upload ends with the result for the last dashboard, and an upload of templates
		// only keeps this default.
		HttpResult redirect = redirectIfInteractive(query, "/dashboard.html#templates");
		// Parts are handled in upload order and each is saved at once, so an exception on a later
		// part leaves the earlier parts stored.
		for (LazyMultiPartContent content : descriptorData) {

			byte[] data = content.asByteArray();
			if (isTemplateByContent(data)) {
				DashboardTemplateUtils.saveDashboardTemplate(data, getGlobalStorageSystem());
			} else {
				redirect = importDashboard(data, query);
			}
		}

		return redirect;
	}

	/**
	 * Imports a dashboard from a Melnevo version container XML document existing
	 * as byte array.
	 */
	private HttpResult importDashboard(byte[] descriptorData, HttpQuery query) throws StorageException,
			InternalServiceException {

		// The dashboard index is opened anew for each imported dashboard.
		DashboardIndex dashboardIndex = openDashboardIndex();
		// Parses the container XML into a DashboardDescriptor at the current descriptor version.
		DashboardDescriptor descriptor = MelnevoVersionContainer.fromXml(descriptorData, DashboardDescriptor.class,
				EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");

		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);

		// The author is always the importing user. The owner from the file is kept only when the
		// user has admin dashboard access and that owner exists in the user index; a non-admin
		// importing another user's file becomes its owner.
		descriptor.author = getUser().getUsername();
		if (!getPermissions().hasAdminDashboardAccess() || userIndex.getValue(descriptor.owner) == null) {
			descriptor.owner = getUser().getUsername();
		}

		String qualifiedName = descriptor.getQualifiedName();
		// No existence check is made, so setValue is called even when the qualified name is
		// already in the index.
		dashboardIndex.setValue(qualifiedName, descriptor);

		// The redirect opens the imported dashboard, with its qualified name URL-encoded into the
		// fragment.
		String url = "/dashboard.html#show?id=" + ServiceUtils.encodeURL(qualifiedName);
		return redirectIfInteractive(query, url);
	}

	/** Exports a dashboard or a template. */
	private HttpResult exportFile(HttpQuery query) throws StorageException, ServiceException {
		String target = StringUtils.stripPrefix(query.getTarget(), "/");
		// This assertion runs before the extension is inspected, so template names must contain a
		// slash as well.
		CCSMAssert.isTrue(target.contains("/"), "Expected qualified dashboard name");

		// Example: "/alice/Weekly.tstemplate" becomes the template name "alice/Weekly".
		if (target.endsWith(FILE_EXTENSION_TEMPLATE)) {
			String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_TEMPLATE);
			return exportDashboardTemplate(dashboardName);
		}

		// Any other target is treated as a dashboard; "/alice/Overview.tsdashboard" becomes
		// "alice/Overview".
		String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_DASHBOARD);
		return exportDashboard(dashboardName);
	}

	/** Exports a dashboard as melnevo version container XML. */
	private HttpResult exportDashboard(String dashboardName) throws StorageException, ServiceException {
		DashboardIndex dashboardIndex = openDashboardIndex();
		DashboardDescriptor descriptor = dashboardIndex.getValue(dashboardName);

		if (descriptor == null) {
			throw new ServiceNotFoundException("No dashboard of name " + dashboardName + " found!");
		}
		// Read access is checked only after the lookup, so a missing name gives not-found before
		// any permission decision.
		checkDashboardAccess(descriptor, EDashboardAccessRight.READ);

		try {
			// The JSON is pretty-printed on the fetched descriptor before packing; a formatting
			// failure is rethrown as an internal service error.
			descriptor.descriptorJSON = JsonUtils.prettyPrintJSON(descriptor.descriptorJSON);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		HttpResult result = MelnevoVersionContainer.toHttpResult(descriptor, EDashboardDescriptorVersion.CURRENT_VERSION,
				"descriptorJSON");
		// Marks the result as a file download.
		result.addFileDownloadHeader();
		return result;
	}

	/** Exports a dashboard template as melnevo version container XML. */
	private HttpResult exportDashboardTemplate(String templateName) throws StorageException, ServiceNotFoundException {
		DashboardTemplateIndex dashboardTemplateIndex = openDashboardTemplateIndex();
		DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getValue(templateName);

		if (descriptor == null) {
			throw new ServiceNotFoundException("No dashboard template of name " + templateName + " found!");
		}

		// Template JSON is packed as stored, without the pretty-printing applied to dashboards.
		HttpResult result = MelnevoVersionContainer.toHttpResult(descriptor,
				EDashboardTemplateDescriptorVersion.CURRENT_VERSION, "descriptorJSON");
		result.addFileDownloadHeader();
		return result;
	}
}
