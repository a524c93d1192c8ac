/*
 * Serves GET and POST requests that name a comma-separated list of commits, and answers with the
 * index entries for those commits. process checks read access to the current project and the HTTP
 * method. It then reads the commit list from the URL target for GET, or from URL-decoded POST
 * content, parses it, and passes the descriptors to getResults. Subclasses supply the index
 * through getIndex and may override getResults to reinterpret the commits or post-process the
 * entries.
 */
package com.melnevo.service.commits;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.base.ICommitAssociationIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all services querying {@link ICommitAssociationIndex} instances via a list of commits.
 */
@ASolmeRioServiceDoc(description = "This service allows to retrieve a given number of entries for a list of commits.")
@ASolmeRioServiceMethodDocs({
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of entries sorted by commit timestamp (increasing)",
                description = "The commits to retrieve entries for are comma seperated in the query target following the slash after the " +
                        "service resource."),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "A list of entries sorted by commit timestamp (increasing)",
                description = "The commits to retrieve entries for are comma seperated in the post request content.")})
public abstract class CommitAssociationIndexQueryServiceBase<T extends CommitAssociatedObjectBase> extends SolmeRioServiceBase {
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        getPermissions().checkReadCurrentProject();
        query.checkMethod(EHttpMethod.POST, EHttpMethod.GET);

        String queryString = getQueryString(query);
        List<CommitDescriptor> commits;

        // An empty or missing query yields an empty commit list instead of parsing an empty
        // string. Subclasses decide what an empty list means; the repository log listing returns
        // every entry.
        if (StringUtils.isEmpty(queryString)) {
            commits = CollectionUtils.emptyList();
        } else {
            // Example: a target of "main:HEAD,dev:HEAD/" loses its trailing slash and splits into
            // two strings, each parsed into one descriptor.
            commits = parseCommits(Arrays.asList(getQueryString(query).split(",")));
        }

        return serializeObjectToHttp(getResults(commits), query);
    }

    /**
     * returns the query string either from URL or POST content
     */
    private String getQueryString(HttpQuery query) {
        String queryString;

        // Every method other than GET takes the POST branch, which is sound only because process
        // has already rejected everything but GET and POST.
        if (query.getMethod() == EHttpMethod.GET) {
            queryString = query.getTarget();
        } else {
            // The POST content contains a URL-Encoded query string
            queryString = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
            try {
                // UTF-8 is a charset every Java platform must support. If decoding still failed,
                // the cleaned but undecoded content would be returned after logging.
                queryString = URLDecoder.decode(queryString, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // This should not occur
                getLogger().error("Could not decode POSTed content.", uee);
            }
        }

        // strip any trailing slash
        return StringUtils.stripSuffix(queryString, "/");
    }

    /**
     * Returns the index to query.
     */
    protected abstract ICommitAssociationIndex<T> getIndex() throws StorageException;

    /**
     * Returns the actual results for the given commits. Override to further interpret the commits.
     */
    protected List<T> getResults(List<CommitDescriptor> commits) throws StorageException {
        // The default result is whatever the index returns for the descriptors. Overriders can
        // call this and post-process the list, as the repository log listing does.
        return getIndex().getEntries(commits);
    }
}
