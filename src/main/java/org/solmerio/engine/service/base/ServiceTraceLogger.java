package org.solmerio.engine.service.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Traces the requests of a service for debugging. An administrator controls it
 * with the parameter {@value #TRACE_PARAMETER}: {@code start} records the
 * following requests (method, target, parameters, content), {@code show}
 * returns the recorded ones and {@code stop} ends and clears the recording.
 */
public class ServiceTraceLogger {

	/** The parameter controlling the trace. */
	private static final String TRACE_PARAMETER = "trace-log";

	/** The recorded requests, or null if not recording. */
	private List<String> trace;

	/**
	 * Handles a trace command of the query and returns its result, or records
	 * the query if tracing and returns null, so that the service processes it.
	 */
	public synchronized HttpResult processQuery(HttpQuery query, ServicePermissions permissions)
			throws UnauthorizedException {
		String command = query.getStringParameter(TRACE_PARAMETER);
		if (command == null) {
			if (trace != null) {
				trace.add(System.currentTimeMillis() + " " + query);
			}
			return null;
		}

		permissions.checkAccessAdministrativeServices();
		switch (command) {
		case "start":
			trace = new ArrayList<>();
			return new HttpResult(EMimeType.PLAIN, "Tracing started");
		case "stop":
			trace = null;
			return new HttpResult(EMimeType.PLAIN, "Tracing stopped");
		default:
			if (trace == null) {
				return new HttpResult(EMimeType.PLAIN, "Not tracing");
			}
			return new HttpResult(EMimeType.PLAIN, StringUtils.concat(trace, StringUtils.LINE_SEPARATOR));
		}
	}
}
