package com.melnevo.service.upload.base;

import com.melnevo.index.utils.ExternalUploadUtils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Abstract base class for all external upload services.
 */
public abstract class ExternalUploadServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The permission check runs before the subclass hook, so processSafe is only reached once
		// external uploads are allowed. An UnauthorizedException raised here ends the request.
		checkPermissions(query);
		return processSafe(query);
	}

	/** Check permissions and throw exception when something is not allowed. */
	protected void checkPermissions(HttpQuery query)
			throws UnauthorizedException, StorageException {
		getPermissions().checkExternalUpload();
	}

	/** Hook method for subclasses */
	protected abstract HttpResult processSafe(HttpQuery query)
			throws ServiceException, StorageException;

	/** Returns the artificial commit from the query */
	protected CommitDescriptor getArtificialCommit(HttpQuery query)
			throws ServiceException, StorageException {
		// The commit comes from parameter "t". A missing branch defaults to "##ext-main-branch##"
		// and a missing timestamp to the current time. A normal branch name is then mapped to its
		// artificial one.
		String commitString = query.getStringParameter("t");
		return resolveNormalToArtificialBranchName(parseCommit(commitString,
				"##ext-main-branch##",
				System.currentTimeMillis()));
	}

	/**
	 * When an artificial (hidden) branch is given, the artificial branch will
	 * be replaced by the default branch in the history
	 */
	protected CommitDescriptor resolveArtificialToNormalBranchName(
			CommitDescriptor commit) throws StorageException {
		return ExternalUploadUtils.resolveArtificialToNormalBranchName(commit,
				getDefaultBranchName());
	}

	/**
	 * When a normal branch is given, the default branch will be replaced by the
	 * artificial branch in the history
	 */
	protected CommitDescriptor resolveNormalToArtificialBranchName(
			CommitDescriptor commit) throws StorageException {
		return ExternalUploadUtils.resolveNormalToArtificialBranchName(commit,
				getDefaultBranchName());
	}

	/**
	 * @see ExternalUploadUtils#getAdjustedCommit(CommitDescriptor, IStore)
	 */
	protected CommitDescriptor getCorrectedCommit(
			CommitDescriptor proposedCommit) throws StorageException {
		// A fresh external raw result store is opened on every call and handed to the adjustment.
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit,
				openExternalResultRawStore());
	}

	/** Returns the store for the external raw results. */
	protected abstract IStore openExternalResultRawStore()
			throws StorageException;
}
