package com.melnevo.ui.resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.bundle.BundleContextBase;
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

/**
 * Returns the images of the UI: the file named after the slash in the "images" resources of the first
 * registered bundle that has it.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "images/", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the images of the user interface.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the image", description = "Returns the image named after the slash.")
public class ImageService extends SolmeRioServiceBase {

	/** The resource directory of the images in a bundle. */
	private static final String IMAGES_DIRECTORY = "images/";

	/** The bundles whose images are served, in the order of registration. */
	private static final List<BundleContextBase> LOOKUP_CONTEXTS = new ArrayList<>();

	/** Adds a bundle whose images are served. */
	public static synchronized void registerLookupContext(BundleContextBase context) {
		LOOKUP_CONTEXTS.add(context);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		String name = query.getTarget();
		if (name.contains("..")) {
			throw new ServiceNotFoundException("No image " + name);
		}
		for (BundleContextBase context : getLookupContexts()) {
			File image = context.getResourceAsFile(IMAGES_DIRECTORY + name);
			if (image.isFile()) {
				try {
					return new HttpResult(determineMimeType(name), true, Files.readAllBytes(image.toPath()));
				} catch (IOException e) {
					throw new InternalServiceException("Could not read image " + name, e);
				}
			}
		}
		throw new ServiceNotFoundException("No image " + name);
	}

	/** Returns a copy of the registered bundles. */
	private static synchronized List<BundleContextBase> getLookupContexts() {
		return new ArrayList<>(LOOKUP_CONTEXTS);
	}

	/** Returns the MIME type of an image file (browsers recognize other bitmaps by their content). */
	private static EMimeType determineMimeType(String name) {
		if (name.endsWith(".svg")) {
			return EMimeType.SVG;
		}
		if (name.endsWith(".ico")) {
			return EMimeType.ICON;
		}
		return EMimeType.JPEG;
	}
}
