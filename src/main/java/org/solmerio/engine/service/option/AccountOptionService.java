/*
 * Answers GET requests with the credentials of each account in the global external-credentials
 * index that the caller may view, with passwords masked. Each map key is the credentials option
 * name joined to the account name by the registry's selector separator. The filter step splits
 * that key back apart to get the account name it checks VIEW permission for.
 */
package org.solmerio.engine.service.option;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This class is the service which returns a list of all registered accounts.
 */
@ASolmeRioService(id = "account-options", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)
public class AccountOptionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The request must use GET, and this check runs before any index is opened.
		query.checkMethod(EHttpMethod.GET);

		ExternalCredentialsIndex index = openGlobalIndex(ExternalCredentialsIndex.class, null);

		Map<String, IOption> accounts = new HashMap<>();
		for (String accountName : index.getAllKeys()) {
			// This key format has to match what extractOptionNameAndSelector parses in
			// filterInvisibleAccounts, because the selector part of the key is the account name
			// used for the permission lookup.
			accounts.put(AccountCredentialsOption.OPTION_NAME + OptionRegistryBase.SELECTOR_SEPARATOR + accountName,
					index.getAccountCredentials(accountName));
		}
		for (IOption account : accounts.values()) {
			PasswordOptionUtils.maskPasswords(account);
		}

		// Filtering runs after masking, so only masked options reach the response.
		accounts = filterInvisibleAccounts(accounts,
				getPermissions().getPermissionLookup(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS));

		return serializeObjectToHttp(accounts, query);
	}

	/** Remove all accounts not visible to the user from the given map of accounts. */
	private static Map<String, IOption> filterInvisibleAccounts(Map<String, IOption> accounts,
			PermissionLookup<EBasicPermission> permissionLookup) {
		Map<String, IOption> visibleAccountsMap = new HashMap<>();
		accounts.forEach((key, option) -> {
			AccountCredentialsOption accountOption = (AccountCredentialsOption) option;
			// The selector, i.e. the part of the key after the separator, is the account name
			// built into the key in process.
			String accountName = OptionRegistryBase.extractOptionNameAndSelector(key).getSecond();

			// Accounts without VIEW permission are left out of the new map, and the input map
			// itself is not changed.
			if (permissionLookup.hasPermission(accountName, EBasicPermission.VIEW)) {
				PasswordOptionUtils.maskPasswords(accountOption);
				visibleAccountsMap.put(key, accountOption);
			}
		});
		return visibleAccountsMap;
	}

}
