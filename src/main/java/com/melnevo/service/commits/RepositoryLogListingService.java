/*
 * Returns repository log entries for the commits named in a GET target or POST body, or every
 * entry when no commit is given. process records the privacy-aware flag before the inherited
 * request handling calls getResults. getResults fetches entries from the project's repository log
 * index and drops nulls. It optionally keeps only what the current user may see under data privacy
 * rules, then resolves user aliases on the remaining entries.
 */
package com.melnevo.service.commits;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/**
 * Service for returning a list of repository log entries.
 */
@ASolmeRioService(id = "repository-log-list/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns repository log entries for given commits.")
@ASolmeRioServiceMethodDocs({
		// The GET doc uses the shared commit text alone while the POST doc appends it to its own
		// sentence, so edits to COMMIT_DESCRIPTION_TEXT change both.
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogEntry>", description = RepositoryLogListingService.COMMIT_DESCRIPTION_TEXT),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "List<RepositoryLogEntry>", description = "Returns all repository log entries for the commits given in the POST data. "
        + RepositoryLogListingService.COMMIT_DESCRIPTION_TEXT)})
@ASolmeRioServiceParameterDoc(name = RepositoryLogListingService.PRIVACY_AWARE_PARAMETER,
		description = RepositoryLogListingService.PRIVACY_AWARE_PARAMETER_DOC,
		methods = {EHttpMethod.GET, EHttpMethod.POST}, required = false)
public class RepositoryLogListingService extends CommitAssociationIndexQueryServiceBase<RepositoryLogEntry> {

    /** Text explaining how commits are given. */
    protected static final String COMMIT_DESCRIPTION_TEXT = "A commit is identified as branch1@timestamp1" +
            "All timestamps are interpreted as millseconds since 1970. "
            + "If no commits are provided, all log entries are returned. "
            + "Commits are separated by comma.";

    /**
     * Parameter specifying whether the service response should be filtered based on the current user's data
     * protection rights
     */
    public static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";

    /** Documentation for the privacy aware parameter */
    public static final String PRIVACY_AWARE_PARAMETER_DOC =
            "Optional parameter that controls whether only repository log "
                    + "\tentries are returned where the current user was the committer. "
                    + "This defaults to false.";

    /**
     * Set to true when the returned data should be filtered, based on whether the current user is an author of the
     * returned log entries
     */
    private boolean isPrivacyAware;

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException,
            StorageException {
        // Kept in an instance field because getResults, reached through super.process, never sees
        // the query. It must be set before that call.
        isPrivacyAware = query.getBooleanParameter(PRIVACY_AWARE_PARAMETER);
        return super.process(query);
    }

    @Override
    protected ICommitAssociationIndex<RepositoryLogEntry> getIndex()
            throws StorageException {
        return (ICommitAssociationIndex) openProjectIndex(RepositoryLogIndex.class, null);
    }

    @Override
    protected List<RepositoryLogEntry> getResults(List<CommitDescriptor> commits)
            throws StorageException {
        List<RepositoryLogEntry> result;
        // An empty commit list stands for the whole log. The range 1 to Long.MAX_VALUE is
        // requested, which the service doc describes as returning all entries.
        if (commits.isEmpty()) {
            result = getIndex().getEntries(1, Long.MAX_VALUE);
        } else {
            // Either branch's list is then cleared of nulls in place, so the index must return a
            // modifiable list.
            result = super.getResults(commits);
        }
        // Remove null entries
        result.removeIf(Objects::isNull);

        // Data protection filtering
        if (isPrivacyAware) {
            // Runs only when privacy-aware is true. Entries are kept by the shared data privacy
            // rules for the current user and permissions, and this filter sees them before the
            // user resolving step below.
            result = RepositoryLogFileUtils.applyDataPrivacyFilterToLog(
                    result, getGlobalStorageSystem(),
                    getPermissions(), getUser(),
                    UserAliasLookup.createInstance(getGlobalStorageSystem())
            );
        }

        // User resolving
        UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        // Resolution comes last, so it works only on entries that survived null removal and
        // privacy filtering. A fresh alias lookup is created here, separate from the one built for
        // the privacy filter.
        return UserResolveUtils.resolveRepositoryLogEntryUsers(result, userAliasLookup);
    }

}
