package org.solmerio.engine.service.timestamped;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service returns filtered, short worker log entries for projects or the maintenance worker. The service accepts
 * the min-severity and project parameters and the amount of results to return and the query type as path segments.
 * <p>
 * If the service is queried without project name or with an empty one, all worker log entries will be returned. If it is
 * queried with the maintenance project name, only the maintenance worker log will be used. In any other case the
 * results will be taken from the log of the selected project.
 * <p>
 * If the service is queried with a DELETE query, all entries of the selected log indexes will be removed.
 */
@ASolmeRioService(id = "worker-short-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short worker log.")
public class WorkerShortLogService extends
        ShortLogServiceBase<ShortLogEntryBase> {

    /** {@inheritDoc} */
    @Override
    protected ILogIndexWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> getIndex(
            ELogLevel minLogLevel, String project) throws StorageException {

        if (StringUtils.isEmpty(project)) {
            return createIndexWrapper(
                    getServiceInfo().getRootStorageSystemProvider(),
                    minLogLevel, project, null);
        }

        SchemaAwareStorageSystem projectSchema = null;
        if (!Worker.isMaintenance(project)) {
            projectSchema = getProjectStorageSystem(project);
        }

        return createIndexWrapper(
                getServiceInfo().getRootStorageSystemProvider(), minLogLevel,
                project, projectSchema);
    }

    /**
     * Creates an index wrapper due to the given parameters. In case the project string is not empty, entries from the
     * respective project or entries from the maintenance worker will be displayed, in any other case the log view will be
     * global.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static ILogIndexWrapper<? extends ShortLogEntryBase, ? extends DetailedWorkerLog> createIndexWrapper(
            IStorageSystemProvider storageSystemProvider,
            ELogLevel minLogLevel, String project,
            SchemaAwareStorageSystem projectStorageSystem)
            throws StorageException {

        if (!StringUtils.isEmpty(project)) {
            LogIndexBase<? extends ShortLogEntryBase, DetailedWorkerLog> logIndex;

            if (Worker.isMaintenance(project)) {
                logIndex = (LogIndexBase) LogServiceUtils.getGlobalWorkerLogIndex(storageSystemProvider);
            } else {
                logIndex = (LogIndexBase) LogServiceUtils
                        .getProjectWorkerLogIndex(project, projectStorageSystem);
            }

            return new LogIndexesWrapper<>(
                    Arrays.asList(new LogIndexBase[] { logIndex }), minLogLevel);
        }

        List<LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> logIndexes = LogServiceUtils
                .getAllWorkerLogIndexes(storageSystemProvider, false);
        return new LogIndexesWrapper<>(logIndexes, minLogLevel);
    }

}
