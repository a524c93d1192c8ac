package com.melnevo.index.migration.external_credentials_v47;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Migrates the external credentials index.
 * </p>
 * Introduced in STORAGE_SYSTEM_V47
 */
public class MigrateVersionV47ExternalCredentialsIndex implements IMultiStoreMigrator {

	/** The name of the server options index. */
	private static final String SERVER_OPTION_INDEX_NAME = "server-options";

	/** The name of the external credentials index. */
	private static final String EXTERNAL_CREDENTIALS_INDEX_NAME = "external-credentials";

	/** The prefix from the old account credentials option keys. */
	private static final String ACCOUNT_CREDENTIALS_OPTION_PREFIX = "server:account.credentials/";

	/**
	 * The class name of the option class to be renamed into
	 * {@link org.solmerio.engine.index.accounts.ExternalCredentials external credentials}.
	 */
	private static final String ACCOUNT_CREDENTIALS_OPTION_CLASS = "org.solmerio.engine.index.option.AccountCredentialsOption";

	/**
	 * Fully qualified name the old option class is renamed to. It must match the class that later
	 * reads the external credentials index.
	 */
	private static final String EXTERNAL_CREDENTIALS_CLASS = "org.solmerio.engine.index.accounts.ExternalCredentials";

	// Fields of the the old solmerio.engine.index.option.AccountCredentialsOption class:
	private static final String URL_FIELD = "url";
	private static final String USERNAME_FIELD = "username";
	private static final String PASSWORD_FIELD = "password";

	// Fields of the the new solmerio.engine.index.accounts.ExternalCredentials class:
	private static final String URI_FIELD = "uri";
	/**
	 * Added as a new string field because the old class kept the name only in the option key.
	 */
	private static final String CREDENTIALS_NAME_FIELD = "credentialsName";

	/**
	 * The new URI field in {@link org.solmerio.engine.index.accounts.ExternalCredentials}
	 * replaces the old URL field in the {@link
	 * org.solmerio.engine.index.option.AccountCredentialsOption} class. In some cases this
	 * URL was empty or null.
	 *
	 * To give users a hint to re-configure their accounts afterwards, this placeholder
	 * is inserted as URI in case the actual one is null or empty.
	 */
	public static final String EMPTY_URL_PLACEHOLDER = "Migration fix. Account URIs can't be empty.";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V47;
	}

	@Override
	public Set<String> getInputStoreNames() {
		// Only the server options are read. The external credentials index is output-only and is
		// filled entirely from the old options.
		return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		// Server options are also an output because they are rewritten without the moved
		// credential entries.
		return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME, EXTERNAL_CREDENTIALS_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		// The compressing layer makes keys and values here pass through the same compression as
		// the stored entries.
		ConvenientStore inputServerOptionsStore = new ConvenientStore(
				new CompressingStore(inputStoresByName.get(SERVER_OPTION_INDEX_NAME)));

		// Because we move options from one store into another, we load and buffer the
		// option entries here and write everything into the respective stores in the end.
		PairList<String, byte[]> allOptionKeys = StorageUtils.listStringKeysAndValues(inputServerOptionsStore);
		PairList<String, byte[]> outputServerOptions = new PairList<>();
		PairList<String, byte[]> outputExternalCredentials = new PairList<>();
		try {
			for (Pair<String, byte[]> optionKeyAndValue : allOptionKeys) {
				String optionKey = optionKeyAndValue.getFirst();
				// Only keys with the exact credentials prefix are moved. Every other entry keeps
				// its key and bytes unchanged.
				if (!optionKey.startsWith(ACCOUNT_CREDENTIALS_OPTION_PREFIX)) {
					// other options are simply passed through unchanged
					outputServerOptions.add(optionKeyAndValue.getFirst(), optionKeyAndValue.getSecond());
				} else {
					// The credentials name becomes the new key, e.g.
					// "server:account.credentials/build" gives "build". A key equal to the bare
					// prefix gives an empty name, which the assertion in
					// convertToExternalCredentials rejects.
					String credentialsName = StringUtils.stripPrefix(optionKey, ACCOUNT_CREDENTIALS_OPTION_PREFIX);
					outputExternalCredentials.add(credentialsName,
							convertToExternalCredentials(credentialsName, optionKeyAndValue.getSecond()));
				}
			}
			// Nothing is written until every entry has converted. A failing conversion therefore
			// leaves both output stores untouched.
			ConvenientStore outputServerOptionsStore = new ConvenientStore(
					new CompressingStore(outputStoresByName.get(SERVER_OPTION_INDEX_NAME)));
			ConvenientStore outputExternalCredentialsStore = new ConvenientStore(
					new CompressingStore(outputStoresByName.get(EXTERNAL_CREDENTIALS_INDEX_NAME)));
			outputServerOptionsStore.putWithStrings(outputServerOptions);
			outputExternalCredentialsStore.putWithStrings(outputExternalCredentials);
		} catch (IOException e) {
			// Parse and serialization errors are rethrown as StorageException, so the migration
			// fails as a whole.
			throw new StorageException(e);
		}

	}

	/**
	 * Performs changes in the serialization data to turn the old option entry into a new
	 * external credentials entry.
	 *
	 * @param credentialsName
	 *            the option key without the account credentials prefix.
	 * @param serializedAccountCredentialsOption
	 *            the serialization data of this one option entry
	 */
	private static byte[] convertToExternalCredentials(String credentialsName,
			byte[] serializedAccountCredentialsOption) throws IOException {

		// Each option value must hold exactly one serialized object. More or fewer makes the
		// assertion fail.
		SerializedEntityPool entityPool = SerializedEntityParser.parse(serializedAccountCredentialsOption);
		List<SerializedObject> serializedAccountOption = entityPool.getEntities(SerializedObject.class);
		CCSMAssert.isTrue(serializedAccountOption.size() == 1,
				"Expected exactly 1 account option for option at key but found " + serializedAccountOption.size()
						+ " for account name: " + credentialsName);

		// collect the field values from the AccountCredentialsOption before we change class
		// and field names.
		SerializedObject accountOption = serializedAccountOption.get(0);
		// All values are read while the class still has its old field names. After the rename
		// below, URL_FIELD no longer exists in the class.
		String uri = SerializedEntityUtils.getStringFieldValue(entityPool, accountOption, URL_FIELD);
		String username = SerializedEntityUtils.getStringFieldValue(entityPool, accountOption, USERNAME_FIELD);
		String password = SerializedEntityUtils.getStringFieldValue(entityPool, accountOption, PASSWORD_FIELD);

		// The name comes from the key, not the stored object, so it is checked here rather than
		// read.
		CCSMAssert.isNotEmpty(credentialsName, "Account name can't be empty.");
		// Null and empty URLs both get the placeholder, because the new class does not allow an
		// empty URI.
		if (StringUtils.isEmpty(uri)) {
			uri = EMPTY_URL_PLACEHOLDER;
		}

		// rename the old fields and add the new credentials name field
		updateExternalCredentialsClassFields(entityPool);

		// username and password can be null, we checked the mandatory name above already.
		// Note that we not only set the uri value from the old url, but also set a
		// name generated from the option key.
		setFieldValues(accountOption, entityPool, credentialsName, uri, username, password);

		// change class name - all the class field changes where done above
		entityPool.renameClass(ACCOUNT_CREDENTIALS_OPTION_CLASS, EXTERNAL_CREDENTIALS_CLASS);
		// The class is renamed only after the field changes, because
		// updateExternalCredentialsClassFields looks the class up by its old name.
		return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
	}

	/**
	 * @see #convertToExternalCredentials
	 */
	private static void updateExternalCredentialsClassFields(SerializedEntityPool entityPool) {
		// prepare renaming of the class fields:
		SerializedClass accountClass = entityPool.findClass(ACCOUNT_CREDENTIALS_OPTION_CLASS);
		SerializedEntityUtils.renameStringField(accountClass, URL_FIELD, URI_FIELD);
		SerializedEntityUtils.addStringField(accountClass, CREDENTIALS_NAME_FIELD);
	}

	/**
	 * @see #convertToExternalCredentials
	 */
	private static void setFieldValues(SerializedObject accountOption, SerializedEntityPool entityPool,
			String credentialsName, String uri, String username, String password) throws IOException {
		SerializedEntityUtils.setStringFieldValue(entityPool, accountOption, URI_FIELD, uri);
		SerializedEntityUtils.setStringFieldValue(entityPool, accountOption, USERNAME_FIELD, username);
		SerializedEntityUtils.setStringFieldValue(entityPool, accountOption, PASSWORD_FIELD, password);
		SerializedEntityUtils.setStringFieldValue(entityPool, accountOption, CREDENTIALS_NAME_FIELD, credentialsName);
	}

}
