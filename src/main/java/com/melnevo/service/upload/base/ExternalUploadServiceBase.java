package com.melnevo.service.upload.base;

import com.melnevo.index.utils.ExternalUploadUtils;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/** Abstract class for all services handling external results. */
public abstract class ExternalUploadServiceBase extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		checkPermissions(query);
		return processSafe(query);
	}

	/** Performs permission checks. */
	protected void checkPermissions(HttpQuery query)
			throws UnauthorizedException, StorageException {
		getPermissions().checkExternalUpload();
	}

	/**
	 * Processes the given request. Permissions are already checked by the
	 * calling method.
	 */
	protected abstract HttpResult processSafe(HttpQuery query)
			throws ServiceException, StorageException;

	/** Returns the best possible commit for executing the request. */
	protected CommitDescriptor getArtificialCommit(HttpQuery query)
			throws ServiceException, StorageException {
		String commitString = query.getStringParameter("t");
		return resolveNormalToArtificialBranchName(
				parseCommit(commitString,
						"##ext-main-branch##",
						System.currentTimeMillis()));
	}

	/**
	 * We are using an artificial branch name as the main branch for external
	 * analyses. The real branch is recovered for when a commit is sent to the
	 * client
	 */
	protected CommitDescriptor resolveArtificialToNormalBranchName(
			CommitDescriptor commit) throws StorageException {
		return ExternalUploadUtils.resolveArtificialToNormalBranchName(commit,
				getDefaultBranchName());
	}

	/**
	 * We are using an artificial branch name as the main branch for external
	 * analyses. The artificial branch is resolved when a commit is received by
	 * the server from the client
	 */
	protected CommitDescriptor resolveNormalToArtificialBranchName(
			CommitDescriptor commit) throws StorageException {
		return ExternalUploadUtils.resolveNormalToArtificialBranchName(commit,
				getDefaultBranchName());
	}

	/**
	 * Returns the artificial commit for the given request.
	 *
	 * This is the same method as above except that it is static and receives
	 * the storage system as parameter.
	 */
	public static CommitDescriptor getArtificalCommit(HttpQuery query,
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, BadRequestException {
		String commitString = query.getStringParameter("t");
		return ExternalUploadUtils
				.resolveNormalToArtificialBranchName(
						parseCommit(commitString,
								() -> projectStorageSystem
										.openProjectIndex(
												CommitDescriptorIndex.class,
												null),
								"##ext-main-branch##",
								System.currentTimeMillis()),
						getDefaultBranchName(projectStorageSystem));
	}

	/** Returns the corrected commit. */
	protected CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit)
			throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit,
				openExternalResultRawStore());
	}

	/** Returns the raw-store for external results. */
	protected abstract IStore openExternalResultRawStore()
			throws StorageException;
}
