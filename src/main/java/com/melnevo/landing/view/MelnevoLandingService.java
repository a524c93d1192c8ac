/*
 * Serves the landing page as an anonymous service at the global scope. The base class builds the
 * page from the two values these overrides return: the script entry point and the resource name.
 * Both are fixed strings, so the same page is served every time.
 */
package com.melnevo.landing.view;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

import com.melnevo.ui.base.MelnevoSinglePageBase;

/** The landing page, on which users register themselves (see the registration service). */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "landing.html", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Displays the landing page.")
public class MelnevoLandingService extends MelnevoSinglePageBase {

	/** {@inheritDoc} */
	@Override
	protected String getJavaScriptEntryPoint() {
		return "ts.landing.MelnevoLandingService";
	}

	/** {@inheritDoc} */
	@Override
	protected String getResourceName() {
		return "landing";
	}
}
