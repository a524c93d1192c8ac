/*
 * Handles an admin request that stops the running instance, either as a plain shutdown or, when
 * asked, as a restart signalled through a distinct exit code.
 */
package com.melnevo.service.admin;

import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Allows shutting down or restarting Melnevo cleanly.
 */
@ASolmeRioService(id = "shutdown", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows to shut down or restart a running Melnevo instance. Use with care.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MelnevoShutdownService.RESTART_PARAMETER, description = "If this is true, a restart instead of a shutdown will be issued.")
public class MelnevoShutdownService extends SolmeRioServiceBase {

	/** Parameter that triggers a restart instead of a shutdown. */
	public static final String RESTART_PARAMETER = "restart";

	/** Exit code to indicate a restart. */
	private static final int RESTART_EXIT_CODE = 42;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Administrative access is checked first, so an unauthorized caller is rejected before any
		// exit code is chosen or the shutdown is started.
		getPermissions().checkAccessAdministrativeServices();

		int exitCode = 0;
		// Exit code 0 means a plain shutdown, and restart=true switches it to 42, so anything
		// watching the exit code can tell a restart from a shutdown.
		if (query.getBooleanParameter(RESTART_PARAMETER)) {
			exitCode = RESTART_EXIT_CODE;
		}
		getLogger().warn("User requested shutdown of instance with exit code " + exitCode);
		// The exit code is passed on to the shared ShutdownManager, which carries out the actual
		// stop.
		ShutdownManager.getInstance().shutdown(exitCode);
		return SUCCESS;
	}

}
