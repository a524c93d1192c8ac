/*
 * Serves one stylesheet made by concatenating every CSS file in the registry, under the anonymous
 * service id "melnevo_". getFileName computes a timestamp-based file name, so pages can request
 * melnevo_ followed by that name. A newer file modification produces a new name, and clients then
 * fetch fresh CSS. The newest timestamp is kept in a static field shared by all callers.
 */
package com.melnevo.ui.resources;

import com.melnevo.ui.css.CssRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * General service to always fetch the "melnevo_{TIMESTAMP}.css" style. This
 * includes all registered CSS files.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "melnevo_", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the CSS style sheet for melnevo. This is created by concatenating all CSS files in the resources.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the style sheet", description = "Returns the style sheet.")
public class MelnevoCssService extends AutoCachingServiceBase {

	/** The base path of the CSS service */
	public static final String CSS_BASE_PATH = "melnevo_";

	/** Extension for CSS files */
	public static final String FILE_EXTENSION = ".css";

	/** The latest modification timestamp seen among the CSS files. */
	private static long lastLoadedTimestamp;

	/**
	 * Returns the name of the CSS file to fetch to get the latest version of
	 * the CSS.
	 */
	public static String getFileName() throws InternalServiceException {
		// The stored maximum only ever grows. Files at 1000 and 2500 with a stored value of 0 give
		// "2500.css", and a later edit at 3000 gives "3000.css".
		try {
			List<File> files = CssRegistry.getInstance().getCssFiles();

			for (File cssFile : files) {
				long lastModified = cssFile.lastModified();
				if (lastModified > lastLoadedTimestamp) {
					lastLoadedTimestamp = lastModified;
				}
			}
		} catch (SolmeRioException exception) {
			throw new InternalServiceException(exception);
		}

		// With no registered files and no earlier call, the field is still 0 and the name is
		// "0.css".
		return lastLoadedTimestamp + FILE_EXTENSION;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		try {
			// The files are read in registry order, so that order decides which rules win on
			// conflicts.
			List<File> files = CssRegistry.getInstance().getCssFiles();

			StringBuilder css = new StringBuilder();

			for (File cssFile : files) {
				// A CR after each file keeps the last line of one file separate from the first
				// line of the next.
				css.append(FileSystemUtils.readFileUTF8(cssFile)).append(StringUtils.CR);
			}

			return new HttpResult(EMimeType.CSS, css.toString());
		} catch (IOException | SolmeRioException exception) {
			// Both read and registry failures are reported as an internal service error instead of
			// partial CSS.
			throw new InternalServiceException(exception);
		}
	}

}
