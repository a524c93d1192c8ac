/*
 * Serves analysis profiles as file downloads and accepts uploaded profile files over HTTP. process
 * opens the global analysis profile index once and dispatches on the HTTP method. GET exports the
 * profile named by the query target, POST imports every file uploaded under the analysisProfile
 * form parameter, and any other method raises MethodNotSupportedException. Export checks VIEW
 * permission on that single profile and wraps it with the current profile format version. Import
 * checks a global create permission and then redirects interactive callers to the analysis profile
 * section of the project page.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing and exporting analysis profiles.
 *
 */
@ASolmeRioService(id = "analysis-profile-export", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for importing/exporting analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The analysis profile as a download.", description = "Downloads the analysis profile with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the analysis profile page.", description = "Adds the uploaded analysis profile.") })
public class AnalysisProfileImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The index is opened before dispatch and passed to both handlers, so neither handler
		// reopens it.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			return exportAnalysisProfile(query, analysisProfileIndex);
		case POST:
			return importAnalysisProfile(query, analysisProfileIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Handles importing an analysis profile given by a POST request.
	 */
	public HttpResult importAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws ServiceException {
		// Creating profiles needs this global permission. It is checked before any uploaded data
		// is read.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
		// Every part uploaded under the "analysisProfile" name is imported, so one request can add
		// several profiles. If there are no such parts, the loop does nothing and the request
		// still redirects.
		List<LazyMultiPartContent> profileData = HttpRequestUtils.getMultipartDataForParameterName("analysisProfile",
				query);
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		for (LazyMultiPartContent data : profileData) {
			// Each part is read fully into a byte array and passed on with the specification
			// loader and the global storage system, one part at a time in upload order.
			AnalysisProfileUtils.createAnalysisProfile(data.asByteArray(), analysisProfileIndex,
					getServiceInfo().getSpecificationLoader(), globalStorageSystem);
		}
		return redirectIfInteractive(query, "/project.html#analysis-profiles");
	}

	/**
	 * Handles exporting an analysis profile given by a GET request.
	 */
	private HttpResult exportAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		// Strips the download extension, so a target of "p1.tsanalysisprofile" and a target of
		// "p1" both resolve to the profile "p1".
		String analysisProfileName = StringUtils.stripSuffix(query.getTarget(), ".tsanalysisprofile");
		// Permission is checked on the stripped name, the same key used for the index lookup
		// below.
		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		// A missing profile raises a not-found error instead of producing an empty download.
		if (analysisProfile == null) {
			throw new ServiceNotFoundException("Analysis profile '" + analysisProfileName + "' not found!");
		}
		// The profile is serialized together with EAnalysisProfileVersion.CURRENT_VERSION, so
		// every download carries the current version.
		HttpResult result = MelnevoVersionContainer.toHttpResult(analysisProfile,
				EAnalysisProfileVersion.CURRENT_VERSION);
		// The download file name is the stripped profile name plus the tsanalysisprofile
		// extension, which is the same suffix stripped above.
		result.addFileDownloadHeader(analysisProfileName, "tsanalysisprofile");
		return result;
	}

}
