/*
 * Serves third-party JavaScript library files through an anonymous GET service. The request target
 * is resolved against the library resource path that JavaScriptService gives inside the UI bundle.
 * The file is then checked, read as UTF-8 and returned as JavaScript. getResourceName builds the
 * matching path for the pages, so both sides depend on the single SERVICE_NAME constant.
 */
package com.melnevo.ui.service;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.melnevo.ui.BundleContext;

/**
 * Returns the third-party JavaScript libraries that the pages load besides their compiled script (see
 * {@link com.melnevo.ui.build.third_party.EJavaScriptLibrary}), from the library resources of the UI
 * bundle.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptLibraryService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the third-party JavaScript libraries of the user interface.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript library", description = "Returns the library file named after the slash.")
public class JavaScriptLibraryService extends SolmeRioServiceBase {

	/** The id of the service. */
	public static final String SERVICE_NAME = "javascript-libraries/";

	/** Returns the path under which the pages load a library file. */
	public static String getResourceName(String fileName) {
		// For example, a file named x.js is loaded as javascript-libraries/x.js, whose prefix is
		// this service's id.
		return SERVICE_NAME + fileName;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		String fileName = query.getTarget();
		File library = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile(JavaScriptService.getLibraryResourcePath(fileName));
		// A name containing .. is answered as not found whether or not the file exists. So is a
		// target that is not a regular file, such as a directory or a missing path.
		if (fileName.contains("..") || !library.isFile()) {
			throw new ServiceNotFoundException("No JavaScript library " + fileName);
		}
		try {
			// The file is read as UTF-8 text and sent with the JavaScript MIME type.
			return new HttpResult(EMimeType.JAVASCRIPT, FileSystemUtils.readFileUTF8(library));
		} catch (IOException e) {
			// A read failure after the file was found becomes an internal error rather than a
			// not-found.
			throw new InternalServiceException("Could not read JavaScript library " + fileName, e);
		}
	}
}
