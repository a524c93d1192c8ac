package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Arrays;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A short log entry of a service call.
 */
public class ShortServiceLog extends ShortLogEntryBase {
	/** Target */
	private final String target;

	/** Http method */
	private final EHttpMethod httpMethod;

	/** Username */
	private final String username;

	/** Parameters */
	private final String parameters;

	/** Version ID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public ShortServiceLog(long timestamp, String target, EHttpMethod httpMethod, String username, String parameters,
			int errorCount, int warningCount) {
		// Timestamp and error and warning counts are kept by the base class. Only the
		// service-specific fields are set here.
		super(timestamp, errorCount, warningCount);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** Returns the target of the log */
	public String getTarget() {
		return target;
	}

	/** Returns the http method */
	public EHttpMethod getHttpMethod() {
		return httpMethod;
	}

	/** Return parameters of the log. */
	public String getParameters() {
		return parameters;
	}

	/** Return username of the log. */
	public String getUsername() {
		return username;
	}

	/** Returns the log entry */
	@Override
	public String toString() {
		// Joins method, target, parameters and username in this order. Timestamp and counts are
		// not part of the string. The array is typed Serializable because it mixes the enum with
		// strings.
		return StringUtils.concat(Arrays.asList(new Serializable[] { httpMethod, target, parameters, username }));
	}
}
