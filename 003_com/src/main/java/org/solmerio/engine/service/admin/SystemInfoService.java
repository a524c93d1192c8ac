/*
 * Serves a GET request with a snapshot of host, JVM and server settings. process runs the
 * system-status permission check, then getSystemInfo reads every entry of the global process-info
 * index, takes the server configuration from the service info, and builds a SystemInfo from both,
 * which process serializes into the HTTP result.
 */
package org.solmerio.engine.service.admin;

import java.util.List;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns system information.
 */
@ASolmeRioService(id = "system-info", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns system information.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the system.", returnValue = "SystemInfo")
public class SystemInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// The check comes before any index access or system probing.
		getPermissions().checkSystemStatus();

		SystemInfo info = getSystemInfo();
		return serializeObjectToHttp(info, query);
	}

	/** Returns the system info. */
	public SystemInfo getSystemInfo() throws StorageException {
		// The process-info index is global rather than per project, and it is opened with a null
		// history access option.
		ProcessInfoIndex index = openIndexGlobal("process-info", ProcessInfoIndex.class, null);
		ServerConfiguration serverConfiguration = this.getServiceInfo().getServerConfiguration();
		// Keeps only the second component of each index entry, which is the ProcessInfo list
		// handed to SystemInfo.
		List<ProcessInfoIndex.ProcessInfo> processInfos = index.getAllEntries().extractSecondList();
		// SystemInfo's constructor does the host and JVM probing itself, so each call yields a
		// fresh snapshot.
		return new SystemInfo(processInfos, serverConfiguration, getLogger());
	}
}
