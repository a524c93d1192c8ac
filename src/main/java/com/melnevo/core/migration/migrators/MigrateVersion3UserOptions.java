package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

/**
 * Lower-cases the user names in the keys of the user options (keys are "user:option"), as
 * {@link MigrateVersion3Users} does for the users.
 */
public class MigrateVersion3UserOptions extends SerializedValueMigratorBase {

	/** Separator of the user name and the option name in the keys. */
	private static final String CATEGORY_SEPARATOR = ":";

	/** Constructor. */
	public MigrateVersion3UserOptions() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateKey(byte[] key) {
		String keyValue = StringUtils.bytesToString(key);
		int separator = keyValue.indexOf(CATEGORY_SEPARATOR);
		if (separator < 0) {
			return key;
		}
		return StringUtils.stringToBytes(keyValue.substring(0, separator).toLowerCase() + keyValue.substring(separator));
	}

	/** {@inheritDoc} The option values hold no user name. */
	@Override
	protected void migrate(SerializedEntityPool pool) {
		// only the keys change
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}
}
