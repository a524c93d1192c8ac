/*
 * Serves a bundled PDF manual over an anonymous, global-scope service. The request target must
 * name one of the fixed known files. That name is resolved to a file in the documentation
 * directory, either under the MELNEVO_HOME environment variable or relative to the working
 * directory. The whole file is returned as a PDF result, and a missing, unreadable or failing file
 * gives an internal service error.
 */
package com.melnevo.service.help;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Downloads the documentation directly from the installation directory.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "documentation/", scopes = { ESolmeRioServiceScope.GLOBAL })
public class DocumentationDownloadService extends AutoCachingServiceBase {

	/** The directory in which the documentation files are stored */
	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/**
	 * The list of known documentation names. Only files from this list can be
	 * accessed.
	 */
	public static final Set<String> KNOWN_DOCUMENTATION_NAMES = CollectionUtils
			.asHashSet("userguide.pdf", "adminguide.pdf");

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// The name is compared as a whole string against the fixed set before any file is touched.
		// A target such as "x/userguide.pdf" therefore fails here, so only the two listed names
		// can reach locateDocumentation.
		if (!KNOWN_DOCUMENTATION_NAMES.contains(query.getTarget())) {
			throw new BadRequestException("Unknown documentation file");
		}
		File file = locateDocumentation(query.getTarget());
		// canRead is false both when the file does not exist and when it exists but cannot be
		// read, so both cases end in the same error.
		if (!file.canRead()) {
			throw new InternalServiceException(
					"Could not find documentation at expected location! Note that this only works from a unmodified distribution.");
		}
		try {
			// Reads the entire file into memory before building the result.
			return new HttpResult(EMimeType.PDF, FileSystemUtils.readFileBinary(file));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load documentation!", e);
		}
	}

	/** Locates the documentation resource. */
	private static File locateDocumentation(String filename) {
		// When the variable is unset (null) or empty, the code falls through to the relative path
		// below.
		String melnevoHome = System.getenv("MELNEVO_HOME");
		// For example, "userguide.pdf" becomes "documentation/userguide.pdf" on a system whose
		// separator is '/'.
		String expandedName = DOCUMENTATION_DIRECTORY + File.separator + filename;
		if (!StringUtils.isEmpty(melnevoHome)) {
			return new File(melnevoHome, expandedName);
		}

		// fall back to a path relative to the working directory
		return new File(expandedName);
	}

}
