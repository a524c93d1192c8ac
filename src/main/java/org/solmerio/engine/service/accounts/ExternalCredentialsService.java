/*
 * Serves the stored external credentials (accounts for external tools) through the generic list
 * service base, which calls the permission, lookup, create, update and delete hooks defined here;
 * all reads and writes go through the global ExternalCredentialsIndex. Each account's permissions
 * are keyed by its name in the EXTERNAL_TOOL_ACCOUNTS scope, creating an account needs a global
 * permission, and the creator becomes its owner. Before an update or delete, every project that is
 * not being deleted is scanned for connectors that reference the account, loading them with a
 * ReplacingExternalCredentialsProvider built from the pending credentials. A delete is refused
 * with status 400 if any project uses the account, and an update is refused if any affected
 * connector fails validation; the skipConnectorValidation query parameter skips this scan.
 * Passwords never leave the service, and an empty password on update keeps the stored one.
 */
package org.solmerio.engine.service.accounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for CRUD operations on external credentials
 */
@ASolmeRioService(id = "external-credentials", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for CRUD operations on external credentials.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns accounts or a single account.", returnValue = "External credentials (Java type ExternalCredentialsData) or a list of external credentials"
				+ " (Java Type List<ExternalCredentialsData>)."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Creates or updates a external credentials.", returnValue = "A success message or map of project validation errors"
				+ " (Java type Map<String,String[]>).") })
@ASolmeRioServiceParameterDoc(name = ExternalCredentialsService.SKIP_CONNECTOR_VALIDATION, methods = {
		EHttpMethod.PUT, EHttpMethod.DELETE }, description = "If set to true the connector validation for connectors using the account is skipped.")
public class ExternalCredentialsService
		extends ElementListServiceBase<ExternalCredentialsService.ExternalCredentialsData> {

	/** Skip connector validation */
	protected static final String SKIP_CONNECTOR_VALIDATION = "skipConnectorValidation";

	/** Constructor */
	public ExternalCredentialsService() {
		// The base class is typed with the data class exchanged with clients, not with the stored
		// ExternalCredentials, so every hook converts between the two.
		super(ExternalCredentialsData.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() {
		// no permission required
	}

	/** Checks basic external credentials permission */
	private void checkExternalCredentialsPermission(String externalCredentialsName, EBasicPermission permission)
			throws UnauthorizedException {
		// All per-account checks use the account name as the key, so the name is what the owner
		// entry created in createPermissions protects.
		getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, externalCredentialsName,
				permission);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(ExternalCredentialsData element) throws ServiceException {
		// Reading one account needs VIEW on its name; the list endpoints instead rely on filtering
		// to visible accounts in listElementNames and listElements.
		checkExternalCredentialsPermission(element.credentialsName, EBasicPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(ExternalCredentialsData element) throws ServiceException {
		checkExternalCredentialsPermission(element.credentialsName, EBasicPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(ExternalCredentialsData oldElement) throws ServiceException {
		// Checked against the old name; since elementUpdateQuery rejects renames, this is also the
		// name that gets written.
		checkExternalCredentialsPermission(oldElement.credentialsName, EBasicPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws ServiceException {
		// No account name exists yet at creation time, so only the global permission can be
		// checked here.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ExternalCredentialsData newElement)
			throws StorageException, UnauthorizedException {
		// Makes the current user the owner of the new account name, which the per-account VIEW,
		// EDIT and DELETE checks then consult.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				newElement.credentialsName);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData getElement(String elementName, HttpQuery query) throws StorageException {
		// Returns null when no credentials are stored under the name.
		ExternalCredentials externalCredentials = openGlobalIndex(ExternalCredentialsIndex.class, null)
				.getExternalCredentials(elementName);
		if (externalCredentials == null) {
			return null;
		}
		// Wrapping blanks the password, so a single-account read never returns the stored
		// password.
		return new ExternalCredentialsData(externalCredentials);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// Only names the permission object reports as visible are listed, which is why
		// checkGetAllPermissions needs no check of its own.
		return CollectionUtils.toArray(
				CollectionUtils
						.map(getPermissions()
								.getVisibleExternalCredentialss(openGlobalIndex(ExternalCredentialsIndex.class, null)),
								account -> account.credentialsName),
				String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData[] listElements() throws StorageException {
		// Same visible set as listElementNames, converted to data objects whose passwords are
		// empty.
		return CollectionUtils.toArray(
				CollectionUtils.map(getPermissions()
						.getVisibleExternalCredentialss(openGlobalIndex(ExternalCredentialsIndex.class, null)),
						ExternalCredentialsData::new),
				ExternalCredentialsData.class);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementDeleteQuery(ExternalCredentialsData externalCredentials, HttpQuery query)
			throws ServiceException, StorageException {
		// Collects connectors that still use the account; with skipConnectorValidation set the map
		// is empty and the delete goes ahead.
		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = getAffectedConnectorsByProject(
				externalCredentials.credentialsName, createExternalCredentialsFromData(externalCredentials), query);

		ListMap<String, String> errorsByProject = new ListMap<>();
		// One message per project, however many of its connectors use the account; for example, a
		// project with two such connectors yields a single entry holding "Credentials are used by
		// this project.".
		for (String project : affectedConnectorsByProject.getKeys()) {
			errorsByProject.add(project, "Credentials are used by this project.");
		}

		if (!errorsByProject.getKeys().isEmpty()) {
			// The body maps each project id to an array of messages; returning here means
			// deleteElement is never reached.
			HttpResult result = serializeObjectToHttp(errorsByProject.collectionsToArrays(String.class), query);
			result.setStatusCode(400);
			return result;
		}

		// Reached only when no project uses the account or the check was skipped.
		return super.elementDeleteQuery(externalCredentials, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ExternalCredentialsData externalCredentials, HttpQuery query)
			throws StorageException, BadRequestException {
		// Deletion is passed an object rebuilt from the client data, whose password is whatever
		// the request carried.
		openGlobalIndex(ExternalCredentialsIndex.class, null)
				.deleteExternalCredentials(createExternalCredentialsFromData(externalCredentials));
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(ExternalCredentialsData oldExternalCredentials,
			ExternalCredentialsData newExternalCredentials, HttpQuery query)
			throws ServiceException, StorageException {
		// The stored password is merged in before validation and connector loading, so the
		// connectors are checked with the password that will actually be saved; for example, a
		// request for account "git" with password "" yields credentials that carry the stored
		// password of "git".
		ExternalCredentials actualCredentials = keepStoredPasswordIfEmpty(
				createExternalCredentialsFromData(newExternalCredentials));

		// Name and URI are checked before the rename test, so an empty name is reported as such
		// rather than as a rename.
		validateExternalCredentials(actualCredentials);

		// Names are compared exactly; any difference, including case, counts as a rename and is
		// rejected.
		if (!oldExternalCredentials.credentialsName.equals(newExternalCredentials.credentialsName)) {
			throw new BadRequestException(
					"Accounts can't be renamed. Delete old account and create a new one instead.");
		}

		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = getAffectedConnectorsByProject(
				newExternalCredentials.credentialsName, actualCredentials, query);

		// If any affected connector fails validation, the 400 result is returned and nothing is
		// written.
		Optional<HttpResult> validationError = validateConnectors(affectedConnectorsByProject, query);
		if (validationError.isPresent()) {
			return validationError.get();
		}

		// Only reached after all affected connectors validated, or the check was skipped.
		return super.elementUpdateQuery(oldExternalCredentials, newExternalCredentials, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(ExternalCredentialsData oldExternalCredentials,
			ExternalCredentialsData newExternalCredentials, HttpQuery query) throws StorageException, BadRequestException {
		// The password merge is repeated here because the credentials built in elementUpdateQuery
		// are not passed down to this hook.
		openGlobalIndex(ExternalCredentialsIndex.class, null).setExternalCredentials(
				keepStoredPasswordIfEmpty(createExternalCredentialsFromData(newExternalCredentials)));
	}

	/** Returns the given credentials, with the stored password taken over if the given one is empty. */
	private ExternalCredentials keepStoredPasswordIfEmpty(ExternalCredentials credentials) throws StorageException {
		// A non-empty password from the client replaces the stored one.
		if (!StringUtils.isEmpty(credentials.password)) {
			return credentials;
		}
		ExternalCredentials stored = openGlobalIndex(ExternalCredentialsIndex.class, null)
				.getExternalCredentials(credentials.credentialsName);
		// With no stored entry there is nothing to take over, so the empty password stays.
		if (stored == null) {
			return credentials;
		}
		// Only the password comes from the stored entry; name, URI, username and connector type
		// come from the request.
		return new ExternalCredentials(credentials.credentialsName, credentials.uri, credentials.username,
				stored.password, credentials.connectorTypeInfo);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(ExternalCredentialsData newExternalCredentials, HttpQuery query)
			throws StorageException, BadRequestException {
		// Unlike an update, creation neither merges a stored password nor scans projects for
		// connectors.
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);

		validateExternalCredentials(actualCredentials);

		openGlobalIndex(ExternalCredentialsIndex.class, null).setExternalCredentials(actualCredentials);
	}

	/** Checks new external credentials for validity. Failure throws a bad request exception */
	private static void validateExternalCredentials(ExternalCredentials newExternalCredentials)
			throws BadRequestException {
		// Only the name and the URI are required; username, password and connector type may be
		// empty.
		if (StringUtils.isEmpty(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Account name can't be null or empty.");
		}
		if (StringUtils.isEmpty(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri can't be null or empty.");
		}
	}

	/**
	 * Collects the connectors of all projects that use the given credentials. Returns a ListMap mapping projects to
	 * all affected connectors, or an empty one if the connector validation is skipped.
	 */
	private ListMap<String, ConnectorDescriptorBase> getAffectedConnectorsByProject(String credentialsName,
			ExternalCredentials updatedExternalCredentials, HttpQuery query)
			throws StorageException, InternalServiceException {
		// An empty map makes both callers treat the account as used by no connector, so delete and
		// update proceed unchecked.
		if (query.getBooleanParameter(SKIP_CONNECTOR_VALIDATION)) {
			return new ListMap<>();
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// The root provider is used to open each project's own storage system inside the loop.
		IStorageSystemProvider storageSystemProvider = getServiceInfo().getRootStorageSystemProvider();

		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = new ListMap<>();

		// One provider instance is shared by all projects and connectors checked in this call.
		ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider = new ReplacingExternalCredentialsProvider(
				openGlobalIndex(ExternalCredentialsIndex.class, null), credentialsName, updatedExternalCredentials);

		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects that are being deleted are left out, so they can neither block a delete nor
			// fail an update.
			if (projectInfo.isDeleting()) {
				continue;
			}

			MetaIndex metaIndex = IndexUtils.openProjectStorageSystem(storageSystemProvider, projectInfo.getId())
					.openProjectIndex(MetaIndex.class, null);
			// The project configuration is read from the project's meta index.
			ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);

			affectedConnectorsByProject.addAll(projectInfo.getId(),
					getConnectorsUsingAccount(configuration, credentialsName, replacingExternalCredentialsProvider));
		}
		return affectedConnectorsByProject;
	}

	/**
	 * Validates all connectors. Returns an Optional containing an HttpResult with a list of projects and their
	 * validation errors if any validation failed.
	 */
	private Optional<HttpResult> validateConnectors(ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject,
			HttpQuery query) {
		ListMap<String, String> errorsByProject = new ListMap<>();
		for (String projectId : affectedConnectorsByProject.getKeys()) {
			for (ConnectorDescriptorBase connectorDescriptor : affectedConnectorsByProject.getCollection(projectId)) {
				try {
					// Every connector is validated even after a failure, so the response lists all
					// problems at once.
					ConnectorUtils.validateConnector(connectorDescriptor);
				} catch (Exception e) {
					getLogger().warn("Rejected updated of external credentials due to project validation error.", e);
					// The exception message becomes the error text; a project can collect several
					// messages, one per failing connector.
					errorsByProject.add(projectId, e.getMessage());
				}
			}
		}

		// No errors means the caller continues with the update.
		if (errorsByProject.getKeys().isEmpty()) {
			return Optional.empty();
		}

		// Same response shape as a refused delete: project id to an array of messages, status 400.
		HttpResult result = serializeObjectToHttp(errorsByProject.collectionsToArrays(String.class), query);
		result.setStatusCode(400);
		return Optional.of(result);
	}

	/**
	 * Returns the connectors of the given project configuration that use the given account. The connectors are
	 * loaded with the given credentials provider, so they see the updated credentials data.
	 */
	private List<ConnectorDescriptorBase> getConnectorsUsingAccount(ProjectConfiguration configuration,
			String credentialsName,
			ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider)
			throws InternalServiceException {
		List<ConnectorDescriptorBase> affectedConnectors = new ArrayList<>();

		// A fresh initialization context is built for each connector, all using the same global
		// storage system and replacing provider.
		for (ConnectorConfiguration connectorConfiguration : configuration.getConnectors()) {
			try {
				ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
						getGlobalStorageSystem(), replacingExternalCredentialsProvider);
				// A connector that cannot be loaded aborts the whole check with an internal error
				// naming the connector and the project.
				ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration,
						initializationContext, configuration.getId());

				getConnectorIfAffected(connectorDescriptor, credentialsName).ifPresent(affectedConnectors::add);
			} catch (ProjectConfigurationException e) {
				throw new InternalServiceException("Error when loading connector " + connectorConfiguration.getIdentifier() + " for project " + configuration.getId() + ".", e);
			}
		}

		return affectedConnectors;
	}

	/** Returns the connector wrapped into an Optional if it is affected. */
	private static Optional<ConnectorDescriptorBase> getConnectorIfAffected(ConnectorDescriptorBase connectorDescriptor,
			String credentialsName) {
		// Only connectors implementing ICredentialsBasedConnectorDescriptor can be affected; their
		// account identifier must equal the name exactly, so other connector kinds are never
		// reported.
		if (connectorDescriptor instanceof ICredentialsBasedConnectorDescriptor && ((ICredentialsBasedConnectorDescriptor) connectorDescriptor).getAccountIdentifier()
				.equals(credentialsName)) {
			return Optional.of(
					connectorDescriptor);
		}
		return Optional.empty();
	}

	/** Creates a {@link ExternalCredentials} object from data */
	private static ExternalCredentials createExternalCredentialsFromData(
			ExternalCredentialsData externalCredentialsData) throws BadRequestException {
		// Null type info in the request gives credentials without a connector type.
		ConnectorTypeInfoData connectorTypeInfoData = externalCredentialsData.connectorTypeInfo;
		ExternalCredentials.ConnectorTypeInfo connectorTypeInfo = null;
		if (connectorTypeInfoData != null) {
			IConnectorEnum<?> connectorEnum = null;
			String connectorEnumName = connectorTypeInfoData.connectorEnum;
			// The connector type picks the enum class in which the name is looked up, ignoring
			// case; for example, type ISSUE_TRACKER looks the name up among the EIssueTracker
			// constants.
			switch (connectorTypeInfoData.connectorType) {
			case CODE_REVIEW:
				connectorEnum = EnumUtils.valueOfIgnoreCase(ECodeReviewTool.class, connectorEnumName);
				break;
			case ISSUE_TRACKER:
				connectorEnum = EnumUtils.valueOfIgnoreCase(EIssueTracker.class, connectorEnumName);
				break;
			case SOURCE_CODE_REPOSITORY:
				connectorEnum = EnumUtils.valueOfIgnoreCase(ERepositoryConnector.class, connectorEnumName);
				break;
			default:
				// Any other connector type is treated as a programming error, not as a client
				// error.
				CCSMAssert.fail("Unknown connector type: " + connectorTypeInfoData.connectorType);
			}
			// A null lookup result means the name matched no constant of the chosen enum, which is
			// reported to the client as a bad request.
			if (connectorEnum == null) {
				throw new BadRequestException("Invalide connector enum value: " + connectorEnumName);
			}
			// Keeps the requested connector type together with the resolved enum constant.
			connectorTypeInfo = new ExternalCredentials.ConnectorTypeInfo(externalCredentialsData.connectorTypeInfo.connectorType,
					connectorEnum);
		}
		return new ExternalCredentials(externalCredentialsData.credentialsName, externalCredentialsData.uri,
				externalCredentialsData.username, externalCredentialsData.password, connectorTypeInfo);
	}

	/** Data representation of connector type information */
	@ExportToJavaScript
	public static final class ConnectorTypeInfoData {
		/** Type of the connector */
		public final EConnectorType connectorType;
		/** Enum value of the connector */
		public final String connectorEnum;

		/** Creates new {@link ConnectorTypeInfoData} from given {@link ExternalCredentials.ConnectorTypeInfo} */
		public ConnectorTypeInfoData(ExternalCredentials.ConnectorTypeInfo connectorTypeInfo) {
			// Only the type and the enum constant name are kept, and
			// createExternalCredentialsFromData resolves that name back to a constant without
			// regard to case.
			connectorType = connectorTypeInfo.connectorType;
			// The name is stored rather than the constant, so the value can be exported as a plain
			// string.
			connectorEnum = connectorTypeInfo.connectorEnum.name();
		}
	}

	/** Data representation of {@link ExternalCredentials}. */
	@ExportToJavaScript
	public static final class ExternalCredentialsData {

		/** Name of credentials */
		public final String credentialsName;

		/** Uri for connection */
		public final String uri;

		/** Username for login */
		public final String username;

		/**
		 * Password of the account
		 * <p>
		 * The passphrase is not exported it is only used if it should be changed.
		 */
		public final String password;

		/** Type information of the connector to which the credentials can be used */
		@Nullable
		public final ConnectorTypeInfoData connectorTypeInfo;

		/** Creates a new {@link ExternalCredentialsData} from given credentials. */
		public ExternalCredentialsData(ExternalCredentials externalCredentials) {
			credentialsName = externalCredentials.credentialsName;
			uri = externalCredentials.uri;
			username = externalCredentials.username;
			// Outgoing data always carries an empty password; if a client sends the object back
			// unchanged, keepStoredPasswordIfEmpty restores the stored password on update.
			password = "";
			// Credentials without connector type info keep a null connectorTypeInfo, as the
			// @Nullable field allows.
			if (externalCredentials.connectorTypeInfo == null) {
				connectorTypeInfo = null;
			} else {
				connectorTypeInfo = new ConnectorTypeInfoData(externalCredentials.connectorTypeInfo);
			}
		}
	}
}
