/*
 * Answers a project's branch request with the default branch, the sorted branch names and an alias
 * for the calling user's pre-commit branch. process checks read permission and the HTTP method
 * before it opens the change index. It then hands off to the static getBranchesInfo, which can
 * also be called directly with any user name and index. Pre-commit branches that belong to other
 * users are dropped from the list. The user's own pre-commit branch is kept and mapped to a fixed
 * display name.
 */
package org.solmerio.engine.service.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Service returning the branches known for a project.
 */
@ASolmeRioService(id = "branches", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Java type BranchesInfo", description = "Returns the branches of the given project.")
public class ProjectBranchesService extends SolmeRioServiceBase {

	/** The name that is used for personal pre-commit branches. */
	private static final String PRECOMMIT_BRANCH_ALIAS = "My precommit branch";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The permission and method checks run before the index is opened, so a rejected request
		// reads nothing from storage.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);

		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);

		return serializeObjectToHttp(
				getBranchesInfo(getUser().getUsername(),
						projectRepositoryChangeIndex),
				query);
	}

	/**
	 * Create BranchesInfo from the given {@link ProjectRepositoryChangeIndex}.
	 */
	public static BranchesInfo getBranchesInfo(String currentUser,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex)
			throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// Filtering happens first, and the remaining names are then sorted with
		// NumbersAwareStringComparator before they go into the result.
		BranchesInfo branchesInfo = new BranchesInfo(
				repositoryStatus.getDefaultBranchName(),
				CollectionUtils.sort(
						filterPrecommitBranches(
								repositoryStatus.getBranchNames(),
								currentUser),
						NumbersAwareStringComparator.INSTANCE));
		// The alias is registered for the user's pre-commit branch name whether or not that branch
		// appears in the filtered list.
		branchesInfo.addBranchAlias(
				PreCommitUtils.createPrecommitBranchName(currentUser),
				PRECOMMIT_BRANCH_ALIAS);
		return branchesInfo;
	}

	/**
	 * Filters out all precommit branches that aren't the current user's.
	 */
	private static List<String> filterPrecommitBranches(Set<String> branches,
			String currentUser) {
		// Branches that are not pre-commit branches are always kept. A pre-commit branch survives
		// only if it equals the name built from currentUser, so another user's pre-commit branch
		// is removed.
		return CollectionUtils.filter(branches, branch -> {
			if (PreCommitUtils.isPrecommitBranch(branch)) {
				return branch.equals(
						PreCommitUtils.createPrecommitBranchName(currentUser));
			}
			return true;
		});
	}
}
