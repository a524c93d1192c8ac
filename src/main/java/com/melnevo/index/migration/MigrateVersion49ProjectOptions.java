package com.melnevo.index.migration;

import com.melnevo.index.option.ProjectOptionIndex;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the keys of the project option index from the project's name as option category to the project
 * independent {@link ProjectOptionIndex#PROJECT_OPTION_CATEGORY}: the index is kept per project, so options keep
 * their keys when the project is renamed or copied. The values stay unchanged.
 */
public class MigrateVersion49ProjectOptions implements IPointwiseStorageMigrator {

	/** Separator between the category and the option name in a key. */
	private static final String CATEGORY_SEPARATOR = ":";

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V49;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String keyString = StringUtils.bytesToString(key);
		int separatorIndex = keyString.indexOf(CATEGORY_SEPARATOR);
		if (separatorIndex < 0) {
			return new Pair<>(key, value);
		}
		String newKey = ProjectOptionIndex.PROJECT_OPTION_CATEGORY + keyString.substring(separatorIndex);
		return new Pair<>(StringUtils.stringToBytes(newKey), value);
	}
}
