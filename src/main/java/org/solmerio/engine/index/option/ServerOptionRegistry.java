package org.solmerio.engine.index.option;

import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Registry of the server options, stored in the category "server" of the {@link ServerOptionIndex}. */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** The category of the server options. */
	public static final String SERVER_CATEGORY = "server";

	/** The singleton instance. */
	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	/** Constructor; registers the server options of the engine itself. */
	private ServerOptionRegistry() {
		registerOptionDescriptor(MelnevoWorkingDirectoryOption.OPTION_NAME, "Working directory",
				MelnevoWorkingDirectoryOption.class, false, false);
		registerOptionDescriptor(DataPrivacyOption.OPTION_NAME, "Data privacy", DataPrivacyOption.class, false,
				false);
		registerOptionDescriptor(AdminContactUrlOption.OPTION_NAME, "Administrator contact",
				AdminContactUrlOption.class, false, false);
	}

	/** Returns the singleton instance. */
	public static ServerOptionRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the value (or the default) of a server option. */
	public <T extends IOption> T getServerOption(String name, Class<T> optionClass,
			OptionIndexBase index) throws StorageException {
		return getOption(SERVER_CATEGORY, name, null, optionClass, index);
	}

	/** Returns the value (or the default) of a server multi option for the given selector. */
	public <T extends IOption> T getServerMultiOption(String name, String selector,
			Class<T> optionClass, OptionIndexBase index) throws StorageException {
		return getOption(SERVER_CATEGORY, name, selector, optionClass, index);
	}

	/** Returns all stored values of a server multi option by their selector. */
	public Map<String, IOption> getServerMultiOptionAll(String name, OptionIndexBase index)
			throws StorageException {
		return getMultiOptionAll(SERVER_CATEGORY, name, index);
	}
}
