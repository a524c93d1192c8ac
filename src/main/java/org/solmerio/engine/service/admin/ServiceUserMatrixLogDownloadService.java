package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.engine.service.timestamped.ILogIndexWrapper;
import org.solmerio.engine.service.timestamped.ServiceShortLogService;

/**
 * An admin service which allows for downloading a matrix of the service log:
 * one line per user with the number of calls of each service (the first part
 * of the called path), separated by semicolons. Registered under
 * {@code service-user-matrix-log} (found by the service scan).
 */
@ASolmeRioService(id = "service-user-matrix-log", scopes = { ESolmeRioServiceScope.GLOBAL })
public class ServiceUserMatrixLogDownloadService extends LogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** The separator of the columns. */
	private static final String SEPARATOR = ";";

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected ILogIndexWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException {
		return (ILogIndexWrapper<ShortServiceLog, DetailedServiceLog>) ServiceShortLogService
				.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(ILogIndexWrapper<ShortServiceLog, DetailedServiceLog> index, PrintWriter writer,
			List<ShortServiceLog> logEntries) {
		Map<String, Map<String, Integer>> callsByUser = new TreeMap<>();
		TreeSet<String> services = new TreeSet<>();
		for (ShortServiceLog entry : logEntries) {
			String service = entry.getTarget().split("/", 2)[0];
			services.add(service);
			callsByUser.computeIfAbsent(entry.getUsername(), user -> new TreeMap<>()).merge(service, 1,
					Integer::sum);
		}

		writer.print("user");
		for (String service : services) {
			writer.print(SEPARATOR + service);
		}
		writer.println();
		for (Map.Entry<String, Map<String, Integer>> userCalls : callsByUser.entrySet()) {
			writer.print(userCalls.getKey());
			for (String service : services) {
				writer.print(SEPARATOR + userCalls.getValue().getOrDefault(service, 0));
			}
			writer.println();
		}
	}
}
