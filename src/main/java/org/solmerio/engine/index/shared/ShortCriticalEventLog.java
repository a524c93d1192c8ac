package org.solmerio.engine.index.shared;

import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ShortServiceLog;

/** Short log entry of a critical event that happened during a service call. */
public class ShortCriticalEventLog extends ShortLogEntryBase {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The service call during which the event happened. */
	private final ShortServiceLog serviceLog;

	/** The message describing the event. */
	private final String eventMessage;

	/** Constructor. */
	public ShortCriticalEventLog(ShortServiceLog serviceLog, String eventMessage) {
		super(serviceLog.getTimestamp(), serviceLog.getErrorCount(), serviceLog.getWarningCount());
		this.serviceLog = serviceLog;
		this.eventMessage = eventMessage;
	}

	/** Returns the event message. */
	public String getEventMessage() {
		return eventMessage;
	}

	/** Returns the target of the service call. */
	public String getTarget() {
		return serviceLog.getTarget();
	}

	/** Returns the HTTP method of the service call. */
	public EHttpMethod getHttpMethod() {
		return serviceLog.getHttpMethod();
	}

	/** Returns the parameters of the service call. */
	public String getParameters() {
		return serviceLog.getParameters();
	}
}
