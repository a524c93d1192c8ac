/*
 * Binds the generic option service to the server option registry and the global server option
 * index, and accepts only the category "server". Reads and writes of the "account.credentials"
 * option are checked per account: editing an existing account needs EDIT on that account, and
 * creating one needs the global create permission. Any other option, or no option name, needs the
 * global server-options permission. Writes to an account also gather a message for each project
 * whose connectors name it in their "Account" option; a request parameter can ignore one project
 * or switch the check off. A PUT that creates an account makes the current user its owner
 * afterwards.
 */
package org.solmerio.engine.service.option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exposes the server settings as IOptions.
 * 
 */
@ASolmeRioService(id = "options", type = ESolmeRioServiceType.WEB_UI, scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Exposes the server settings as IOptions. The category for this option service must " + "be 'server'.")
@ASolmeRioServiceParameterDoc(name = ServerOptionService.IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME, required = false, description = "Project "
		+ "that will be ignored when checking whether an account can be edited. Defaults to null. "
		+ "Can be disabled completely (i.e. ignore all projects) using the value "
		+ ServerOptionService.DISABLE_PROJECT_CONFLICT_CHECK + "")
public class ServerOptionService extends OptionServiceBase {

	/** Name of the option for ignoring conflicts */
	/* package */static final String IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME = "ignoreConflictsWithProject";

	/** Magic value for ignoring all projects. */
	/* package */static final String DISABLE_PROJECT_CONFLICT_CHECK = "##disable##";

	/** Constructor. */
	public ServerOptionService() {
		// Every instance shares the registry singleton.
		super(ServerOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException {
		// Viewing the schema needs the same global permission as editing server options.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		checkCategory(optionCategory);
		checkAccessibility(optionName);
	}

	/** Checks read/modification permissions for accounts. */
	private void checkAccessibility(String optionName) throws StorageException, UnauthorizedException {
		// A null name, i.e. reading the whole category, falls through to the global server-options
		// check.
		if (optionName != null) {
			Pair<String, String> optionAndAccountName = OptionRegistryBase.extractOptionNameAndSelector(optionName);
			if ("account.credentials".equals(optionAndAccountName.getFirst())) {
				String accountName = optionAndAccountName.getSecond();

				// Whether the account already exists in the "server" category decides the
				// permission: EDIT on that account if it exists, the global create permission
				// otherwise.
				if (ServerOptionRegistry.getInstance().containsOptionValue("server",
						optionAndAccountName.getFirst(), accountName, openOptionIndex())) {
					getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, accountName,
							EBasicPermission.EDIT);
					return;
				}

				getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);
				return;
			}
		}

		// This is also reached for any option name other than account.credentials.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);
	}

	/** Checks the option category. */
	private static void checkCategory(String optionCategory) throws InternalServiceException {
		// Any category other than exactly "server" is rejected as an internal error.
		if (!optionCategory.equals("server")) {
			throw new InternalServiceException(
					"Invalid category name given. Expected: server, but was: " + optionCategory);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException, StorageException {
		checkCategory(optionCategory);
		checkAccessibility(optionName);
		// The permission checks throw on failure; only project conflicts come back as messages,
		// and the list is empty for options other than account credentials.
		return checkProjectConflicts(query, optionName);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processPut(HttpQuery query, String optionCategory, String optionName,
			boolean saveIfValidationFails, OptionIndexBase index) throws InternalServiceException, ServiceException,
			StorageException {
		Pair<String, String> optionAndAccountName = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		// isCreate has to be determined before super.processPut stores the option, since
		// afterwards the account would already exist.
		boolean isCreate = false;

		if ("account.credentials".equals(optionAndAccountName.getFirst())) {
			String accountName = optionAndAccountName.getSecond();
			if (!ServerOptionRegistry.getInstance().containsOptionValue("server",
					optionAndAccountName.getFirst(), accountName, openOptionIndex())) {
				isCreate = true;
			}
		}

		HttpResult result = super.processPut(query, optionCategory, optionName, saveIfValidationFails, index);

		// only make the current user owner if the account did not exist before
		if (isCreate) {
			// Ownership is granted based on isCreate alone, not on the returned result.
			getPermissions().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
					optionAndAccountName.getSecond());
		}

		return result;
	}

	/** Checks project->account conflicts. */
	private List<String> checkProjectConflicts(HttpQuery query, String optionName) throws StorageException {
		List<String> validationErrors = new ArrayList<>();

		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		if (optionNameAndSelector.getFirst().equals("account.credentials")) {

			Set<String> conflictingProjects = getConflictingProjects(
					query.getStringParameter(IGNORE_CONFLICTS_WITH_PROJECT_OPTION_NAME), optionNameAndSelector.getSecond());

			String methodVerb = "modify";
			// The verb only affects the message text: "delete" for DELETE, "modify" for anything
			// else, including PUT.
			if (query.getMethod() == EHttpMethod.DELETE) {
				methodVerb = "delete";
			}

			if (!conflictingProjects.isEmpty()) {
				// For example, account "ci" used by projects "p1" and "p2" yields "Cannot modify
				// account 'ci'; it is used by projects 'p1', 'p2'", with the project order
				// following the set's iteration order.
				validationErrors.add("Cannot " + methodVerb + " account '"
						+ optionNameAndSelector.getSecond() + "'; it is used by projects '"
						+ StringUtils.concat(conflictingProjects, "', '") + "'");
			}
		}

		return validationErrors;
	}

	/** Returns the projects using the given account, except the ignored project. */
	private Set<String> getConflictingProjects(
			String ignoredProject,
			String accountName) throws StorageException {

		// A null or empty parameter means that no project is ignored.
		boolean isIgnoredProjectParameterSet = !StringUtils.isEmpty(ignoredProject);

		// The magic value skips the project scan entirely and reports no conflicts.
		if (isIgnoredProjectParameterSet && ignoredProject.equals(DISABLE_PROJECT_CONFLICT_CHECK)) {
			return Collections.emptySet();
		}

		Set<String> conflictingProjects = getProjectsUsingAccount(accountName);

		// ignore the given project
		if (isIgnoredProjectParameterSet) {
			// Only an exact project id match is removed; an id that is not in the set changes
			// nothing.
			conflictingProjects.remove(ignoredProject);
		}

		return conflictingProjects;
	}

	/** {@inheritDoc} */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// process opens this index for each request, and checkAccessibility and processPut open it
		// again for their existence checks.
		return openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Returns the IDs of all projects that use the given account. */
	private Set<String> getProjectsUsingAccount(String accountName) throws StorageException {
		Set<String> projectsUsingAccount = new HashSet<>();
		PairList<String, ProjectInfo> projects = openGlobalIndex(ProjectIndex.class, null).getAllEntries();

		for (ProjectInfo project : projects.extractSecondList()) {
			// Projects that are being deleted or reanalyzed are skipped, so they never count as
			// conflicts.
			if (project.isDeletingOrReanalyzing()) {
				continue;
			}
			boolean accountIsUsed = checkIfAccountInUse(project.getId(), accountName);
			if (accountIsUsed) {
				projectsUsingAccount.add(project.getId());
			}
		}

		return projectsUsingAccount;
	}

	/** Returns true if the given account is used in the given project id. */
	private boolean checkIfAccountInUse(String projectId, String accountName) throws StorageException {
		// Each project's configuration is loaded from root storage, so one conflict check costs
		// one configuration load per project scanned.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				getServiceInfo().getRootStorageSystemProvider());

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// A connector uses the account when its "Account" option equals the account name
			// exactly; connectors without that option never match.
			String connectorAccountName = connector.getOptionValue("Account");

			if (connectorAccountName != null && connectorAccountName.equals(accountName)) {
				return true;
			}
		}

		return false;
	}

}
