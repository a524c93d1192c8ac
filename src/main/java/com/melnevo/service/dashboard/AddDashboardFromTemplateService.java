/*
 * Creates a dashboard from a stored template when a GET request arrives. process opens the
 * dashboard index and the global template index once and passes both to importTemplate.
 * importTemplate checks the three required parameters, looks up the template and builds a new
 * descriptor owned and authored by the calling user. setJsonString then fills that descriptor's
 * JSON by substituting the project and path placeholders. The descriptor is stored under its
 * qualified name unless that name is already taken and overwrite is not set, and the reply is the
 * URL-encoded qualified name.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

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
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * Service for creating a new dashboard from an existing template.
 */
@ASolmeRioService(
		id = "dashboard-template-import", scopes = { ESolmeRioServiceScope.GLOBAL },
		type = { ESolmeRioServiceType.WEB_UI })
@ASolmeRioServiceDoc(description = "Service for the creation of a dashboard from a template..")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "Qualified name of dashboard. "
				+ "When the dashboard already exists and the overwrite parameter is false, the string 'failure' is returned.",
		description = "Uses the given form data to create a new dashboard based on a template.")
@ASolmeRioServiceParameterDocs({

		// Each parameter name here refers to one of the constants declared below, so the
		// documented names stay the same as the names that importTemplate and setJsonString read
		// from the query.
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET }, name = AddDashboardFromTemplateService.TEMPLATE_PARAMETER,
				description = "Name of the template to use as base for the new dashboard.",
				required = true),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET }, name = AddDashboardFromTemplateService.PROJECT_PARAMETER,
				description = "Name of the project to use as datasource for the new dashboard.",
				required = true),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET }, name = AddDashboardFromTemplateService.DASHBOARDNAME_PARAMETER,
				description = "The new dashboard's name.",
				required = true),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET }, name = AddDashboardFromTemplateService.PATH_PARAMETER,
				description = "Path within the project to use as datasource for the new dashboard.",
				required = false),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET }, name = AddDashboardFromTemplateService.OVERWRITE_PARAMETER,
				description = "Overwrite dashboard if it already exists.",
				required = false)
		})
public class AddDashboardFromTemplateService extends DashboardServiceBase {

	/** Parameter for setting the new dashboard's name. */
	public static final String DASHBOARDNAME_PARAMETER = "dashboardname";

	/** Parameter for setting the project to use name. */
	public static final String PROJECT_PARAMETER = "project";

	/** Parameter for setting the template to use. */
	public static final String TEMPLATE_PARAMETER = "template";

	/**
	 * Parameter for setting the path within the project to use as datasource for
	 * the new dashboard.
	 */
	public static final String PATH_PARAMETER = "path";

	/** Parameter for setting whether to overwrite an existing dashboard. */
	public static final String OVERWRITE_PARAMETER = "overwrite";

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indexes are opened once per request and passed down, so the template is read and
		// the dashboard is written through these same instances.
		DashboardIndex dashboardIndex = openDashboardIndex();
		DashboardTemplateIndex templateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);

		return importTemplate(query, dashboardIndex, templateIndex);
	}

	/** Imports the dashboard defined by the query. */
	private HttpResult importTemplate(HttpQuery query, DashboardIndex dashboardIndex,
			DashboardTemplateIndex templateIndex) throws StorageException, ServiceException {
		// The required parameters are checked before anything is read or written; the optional
		// path and overwrite parameters are not checked here.
		query.requireParameter(TEMPLATE_PARAMETER);
		query.requireParameter(PROJECT_PARAMETER);
		query.requireParameter(DASHBOARDNAME_PARAMETER);

		String templateName = query.getStringParameter(TEMPLATE_PARAMETER);
		String dashboardName = query.getStringParameter(DASHBOARDNAME_PARAMETER);

		// The template is looked up by the plain name as given; an unknown name ends the request
		// with a not-found error before any descriptor is built.
		DashboardTemplateDescriptor templateDescriptor = templateIndex.getValue(templateName);
		if (templateDescriptor == null) {
			throw new ServiceNotFoundException("No such dashboard template: " + templateName);
		}

		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = dashboardName;
		// Author and owner both become the calling user, so a dashboard created this way belongs
		// to whoever made the request; the comment records the template, e.g. "Created from
		// template 'Sprint'".
		descriptor.author = getUser().getUsername();
		descriptor.owner = getUser().getUsername();
		descriptor.comment = "Created from template '" + templateName + "'";
		// Copies the template JSON with its placeholders filled; the template descriptor keeps its
		// own JSON because replaceAll returns new strings.
		setJsonString(templateDescriptor, descriptor, query);

		String qualifiedName = descriptor.getQualifiedName();
		// When overwrite is true the existence lookup is skipped; otherwise a name already present
		// makes the call return FAILURE without writing anything.
		if (!query.getBooleanParameter(OVERWRITE_PARAMETER) && dashboardIndex.getValue(qualifiedName) != null) {
			return FAILURE;
		}

		dashboardIndex.setValue(qualifiedName, descriptor);

		// The reply body is the qualified name, URL-encoded, as plain text.
		return new HttpResult(EMimeType.PLAIN, ServiceUtils.encodeURL(qualifiedName));
	}

	/** Sets the JSON String of the dashboard descriptor. */
	private static void setJsonString(DashboardTemplateDescriptor templateDescriptor, DashboardDescriptor descriptor,
			HttpQuery query) {
		String project = query.getStringParameter(PROJECT_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);

		// Every occurrence of <PROJECT> in the template JSON is replaced with the project
		// parameter; for example, a template holding "<PROJECT>" twice with project=alpha ends up
		// with "alpha" in both places.
		descriptor.descriptorJSON = templateDescriptor.descriptorJSON.replaceAll("<PROJECT>", project);
		// When no path is given, the <PATH> placeholders are removed rather than left in place, so
		// no <PATH> marker survives into the stored JSON.
		if (path != null) {
			descriptor.descriptorJSON = descriptor.descriptorJSON.replaceAll("<PATH>", path);
		} else {
			descriptor.descriptorJSON = descriptor.descriptorJSON.replaceAll("<PATH>", "");
		}

	}
}
