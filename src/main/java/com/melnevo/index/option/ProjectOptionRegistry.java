package com.melnevo.index.option;

import java.util.Map;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Registry of the options each project can set, stored in the {@link ProjectOptionIndex}. The index is kept per
 * project, so all values are stored under {@link ProjectOptionIndex#PROJECT_OPTION_CATEGORY} whatever category (the
 * project's name) a caller gives (see {@link com.melnevo.index.migration.MigrateVersion49ProjectOptions}).
 */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** Singleton instance. */
	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	/** Constructor. */
	private ProjectOptionRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static ProjectOptionRegistry getInstance() {
		return INSTANCE;
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IOption> T getOption(String category, String name, String selector, Class<T> optionClass,
			OptionIndexBase index) throws StorageException {
		return super.getOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, name, selector, optionClass, index);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsOptionValue(String category, String name, String selector, OptionIndexBase index)
			throws StorageException {
		return super.containsOptionValue(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, name, selector, index);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, IOption> getOptions(String category, OptionIndexBase index) throws StorageException {
		return super.getOptions(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, index);
	}

	/** {@inheritDoc} */
	@Override
	public void putOption(String category, String name, String selector, IOption option, OptionIndexBase index)
			throws StorageException {
		super.putOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, name, selector, option, index);
	}

	/** {@inheritDoc} */
	@Override
	public void removeOption(String category, String name, String selector, OptionIndexBase index)
			throws StorageException {
		super.removeOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, name, selector, index);
	}
}
