package com.melnevo.ui.service;

import com.melnevo.ui.build.JavaScriptManager;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.JavaScriptServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the JavaScript files obtained from the JavaScript manager.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.GLOBAL }, type = { ESolmeRioServiceType.WEB_UI })
@ASolmeRioServiceDoc(description = "Returns the Javascript file based on the SolmeRio JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript code.")
public class JavaScriptService extends JavaScriptServiceBase {

	/** Service ID of this service. */
	public static final String SERVICE_NAME = "javascripts";

	/** The library resource folder. */
	private static final String LIBRARY_RESOURCE_FOLDER = "js-libs/";

	/** {@inheritDoc} */
	@Override
	protected String getScript(HttpQuery query) throws InternalServiceException,
			BadRequestException {
		try {
			String scriptFileName = query.getTarget();

			// The request target is used as the script name. A null result means the name is
			// unknown and is reported as a bad request, while a SolmeRioException becomes an
			// internal error.
			String result = JavaScriptManager.getInstance().obtainScript(
					scriptFileName, getLogger());

			if (result == null) {
				throw new BadRequestException("JavaScript not found: "
						+ scriptFileName);
			}

			return result;

		} catch (SolmeRioException e) {
			throw new InternalServiceException("Could not obtain JavaScript: "
					+ e.getMessage(), e);
		}
	}

	/** Returns a CLASSPATH relative path for the specified library resource. */
	public static String getLibraryResourcePath(String libraryFileName) {
		// No separator is added, so "x.js" becomes "js-libs/x.js"; the folder constant must keep
		// its trailing slash.
		return LIBRARY_RESOURCE_FOLDER + libraryFileName;
	}
}
