package com.melnevo.service.admin.instance_import;

import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Client with instance import specific functionality. */
public class InstanceImportClient extends ServiceClient {

	/** Loads the global backup data or returns null if it cannot be loaded. */
	public byte[] loadGlobalBackup(ServerDetails serverDetails) throws ServiceCallException {
		// Whole-instance backup with global data. A null result is passed on, and
		// GlobalDataImportTrigger rejects it.
		return ServiceClientUtils.uniformPathGetCall("melnevo-backup.zip", byte[].class, "", null,
				serverDetails, "include-global");
	}

	/** Loads the backup data of a single project or returns null. */
	public byte[] loadProjectBackup(String project, ServerDetails serverDetails) throws ServiceCallException {
		// The project is chosen through the include-project option, so each request covers exactly
		// one project.
		ListMap<String, String> options = new ListMap<>();
		options.add("include-project", project);
		return ServiceClientUtils.uniformPathGetCall("melnevo-backup.zip", byte[].class,
				"", null, serverDetails, options);
	}
}
