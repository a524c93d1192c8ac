package org.solmerio.engine.service.license;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Returns the license of this server, where it was read from and the errors in reading it. */
@ASolmeRioService(id = "license-info", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns information on the license of this server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "LicenseInfo",
		description = "Returns the license, its location and the errors in reading it.")
public class LicenseInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);
		LicenseManager manager = LicenseManager.getInstance();
		return serializeObjectToHttp(
				new LicenseInfo(manager.getLicense(), manager.getLicenseLocation(), manager.getErrors()), query);
	}

	/** The license information sent to the client. */
	public static class LicenseInfo implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The license (may be null). */
		private final String license;

		/** Where the license was read from. */
		private final String licenseLocation;

		/** The errors in reading or checking the license. */
		private final List<String> errors;

		/** Constructor. */
		public LicenseInfo(String license, String licenseLocation, List<String> errors) {
			this.license = license;
			this.licenseLocation = licenseLocation;
			this.errors = errors;
		}
	}
}
