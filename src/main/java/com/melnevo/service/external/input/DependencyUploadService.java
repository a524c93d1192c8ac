/*
 * Accepts a POSTed JSON array of source-to-target dependencies and stores it through an external
 * analysis import session. processSafe parses the payload into Dependency objects, opens the
 * project's import session index, creates a session, groups the dependencies by source path into
 * one import info per source, inserts those infos and commits the session. Dependency and
 * DependencyLocation are the payload shapes, and their private fields are read directly by the
 * outer class.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;

/**
 * Service used to add external dependency information to the external analysis index.
 */
@ASolmeRioService(id = "dependency-upload", scopes = {
        ESolmeRioServiceScope.PROJECT }) @ASolmeRioServiceDoc(description = "Allows uploading externally computed architecture dependencies") @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads architecture dependencies for a project. The payload is an array of type com.melnevo.service.external.input.DependencyUploadService.Dependency") public class DependencyUploadService extends SessionBasedExternalAnalysisServiceBase {

    /** {@inheritDoc} */
    @Override
    protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
        // Any method other than POST is rejected before the body is read.
        query.checkMethod(EHttpMethod.POST);
        // Parsing comes before the index is opened, so a malformed payload fails without any
        // session being created.
        Dependency[] dependencies = parseDependencies(query);

        ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
                null);

        // The session must exist before infos can be inserted into it, and the commit comes last
        // so it covers every inserted info.
        ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
        ExternalAnalysisImportInfos infos = createExternalAnalysisImportInfos(dependencies);
        insertImportInfos(sessionIndex, session, infos);
        commitSession(sessionIndex, session, query);

        return SUCCESS;
    }

    /**
     * Creates the {@link ExternalAnalysisImportInfos} instance as expected by the external analysis import session
     * index.
     */
    private static ExternalAnalysisImportInfos createExternalAnalysisImportInfos(Dependency[] dependencies) {
        // Keyed by source path so that all dependencies sharing a source end up in one import
        // info.
        Map<String, ExternalAnalysisImportInfoDependencyInfo> importInfos = new HashMap<String, ExternalAnalysisImportInfoDependencyInfo>();

        for (Dependency dependency : dependencies) {
            String source = dependency.source;

            List<TextRegionLocation> locations = new ArrayList<TextRegionLocation>();
            // A missing locations array yields an empty list rather than null.
            if (dependency.locations != null) {
                for (DependencyLocation location : dependency.locations) {
                    // The source serves as both paths of the location, and since the payload
                    // carries no offsets, -1 is passed for both; only the lines come from the
                    // payload.
                    locations.add(new TextRegionLocation(source, source, -1, -1, location.startLine, location.endLine));
                }
            }
            // The first dependency seen for a source creates the info with an empty mutable list;
            // later ones for the same source append to that list.
            ExternalAnalysisImportInfoDependencyInfo externalAnalysisImportInfo = importInfos.computeIfAbsent(source,
                    k -> new ExternalAnalysisImportInfoDependencyInfo(source,
                            new ExternalDependencyInfo(new ArrayList<>())));
            externalAnalysisImportInfo.getData().getDependencies()
                    .add(new ExternalDependencyInfo.Dependency(dependency.target, locations));
        }

        // HashMap iteration order is unspecified, so the infos do not follow the order of sources
        // in the payload.
        return new ExternalAnalysisImportInfos(new ArrayList<>(importInfos.values()));
    }

    /** Reads the dependencies provided by the query. */
    private static Dependency[] parseDependencies(HttpQuery query) throws ServiceException {
        try {
            return JsonUtils.deserializeFromJson(query.getContent(), Dependency[].class);
        } catch (SolmeRioException e) {
            // A deserialization failure is reported as an internal service error that carries the
            // parser's message.
            throw new InternalServiceException("Error uploading dependencies: " + e.getMessage(), e);
        }
    }

    /** Part of payload. Represents a dependency. */
    @SuppressWarnings("unused")
    public static class Dependency {

        /** The path of the source element. */
        private String source;

        /** The path of the target element. */
        private String target;

        /** The locations of direct dependencies. */
        private DependencyLocation[] locations;

        /**
         * Create dependency instance.
         *
         * @param source    The source element
         * @param target    The target element
         * @param locations Locations of the dependency, may be <code>null</code>.
         */
        public Dependency(String source, String target, DependencyLocation[] locations) {
            this.source = source;
            this.target = target;
            this.locations = locations;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Locations are left out, so two dependencies with the same endpoints print
            // identically.
            return source + " -> " + target;
        }
    }

    /**
     * Part of payload. Represents a location of a dependency.
     */
    @SuppressWarnings("unused")
    public static class DependencyLocation {

        /** The start line. */
        private int startLine;

        /** The end line. */
        private int endLine;

    }

}
