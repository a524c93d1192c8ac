/*
 * Serves the global system-info endpoint by building a fresh SystemInfo snapshot and serializing
 * it into the HTTP result. process checks permissions first, then delegates to getSystemInfo,
 * which reads every persisted process entry from the global ProcessInfoIndex and hands it, along
 * with the server configuration and logger, to the SystemInfo constructor that gathers host data.
 */
package org.solmerio.engine.service.admin;

import java.util.List;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.index.run.ProcessInfoIndex.ProcessInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service returning the {@link SystemInfo}. */
@ASolmeRioService(id = "system-info", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns system information.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the system.", returnValue = "SystemInfo")
public class SystemInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any index is opened or host data is collected.
		getPermissions().checkViewSystemStatus();

		SystemInfo info = getSystemInfo();

		return serializeObjectToHttp(info, query);
	}

	/** Returns the basic system info and persisted process metrics. */
	public SystemInfo getSystemInfo() throws StorageException {
		ProcessInfoIndex index = openGlobalIndex(ProcessInfoIndex.class, null);

		ServerConfiguration config = getServiceInfo().getServerConfiguration();

		// Only the second list of all index entries is kept, which is the list of ProcessInfo
		// values.
		List<ProcessInfo> processes = index.getAllEntries().extractSecondList();

		// Each call builds a new snapshot, so uptime, file systems and load figures reflect the
		// moment of this request.
		return new SystemInfo(processes, config, getLogger());
	}
}
