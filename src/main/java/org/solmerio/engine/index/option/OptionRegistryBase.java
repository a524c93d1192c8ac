package org.solmerio.engine.index.option;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the option registries. A registry knows the descriptors of its
 * options and reads and writes option values in an {@link OptionIndexBase}.
 * Values are stored per category (e.g. "server", a user or a project name).
 * Multi options hold several values that are told apart by a selector (e.g. the
 * account name); in option names the selector follows the
 * {@link #SELECTOR_SEPARATOR}.
 */
public abstract class OptionRegistryBase {

	/** Separates the option name from the selector of a multi option. */
	public static final String SELECTOR_SEPARATOR = "/";

	/** Separates the category from the option name in index keys. */
	private static final String CATEGORY_SEPARATOR = ":";

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(OptionRegistryBase.class);

	/** The registered descriptors by option name, in order of registration. */
	private final Map<String, OptionDescriptor> descriptors = new LinkedHashMap<>();

	/** Constructor. */
	protected OptionRegistryBase() {
		// nothing to initialize
	}

	/**
	 * Registers an option.
	 * 
	 * @param multiOption
	 *            whether the option holds several values told apart by a selector.
	 * @param hidden
	 *            whether the option is left out of the option schema.
	 */
	public synchronized void registerOptionDescriptor(String name, String description,
			Class<? extends IOption> optionClass, boolean multiOption, boolean hidden) {
		CCSMAssert.isFalse(name.contains(SELECTOR_SEPARATOR),
				"Option names may not contain " + SELECTOR_SEPARATOR + ": " + name);
		descriptors.put(name, new OptionDescriptor(name, description, optionClass,
				multiOption, hidden));
	}

	/** Returns the descriptor of the option with the given name or null. */
	public synchronized OptionDescriptor getOptionDescriptor(String name) {
		return descriptors.get(name);
	}

	/** Returns the descriptors of all options that are not hidden. */
	public synchronized List<OptionDescriptor> getOptionDescriptors() {
		List<OptionDescriptor> result = new ArrayList<>();
		for (OptionDescriptor descriptor : descriptors.values()) {
			if (!descriptor.isHidden()) {
				result.add(descriptor);
			}
		}
		return result;
	}

	/**
	 * Splits a full option name into the option name and the selector, which is
	 * null if the name has none.
	 */
	public static Pair<String, String> extractOptionNameAndSelector(String fullName) {
		int index = fullName.indexOf(SELECTOR_SEPARATOR);
		if (index < 0) {
			return new Pair<>(fullName, null);
		}
		return new Pair<>(fullName.substring(0, index),
				fullName.substring(index + SELECTOR_SEPARATOR.length()));
	}

	/** Returns the full option name, i.e. the name with the selector if given. */
	private static String getFullName(String name, String selector) {
		if (selector == null) {
			return name;
		}
		return name + SELECTOR_SEPARATOR + selector;
	}

	/** Returns the index key of an option value. */
	private static String getKey(String category, String name, String selector) {
		return category + CATEGORY_SEPARATOR + getFullName(name, selector);
	}

	/**
	 * Returns the value of the option in the given category. If no value is stored,
	 * the default value (a new instance of the option class) is returned; for a multi
	 * option without selector this is null.
	 */
	public <T extends IOption> T getOption(String category, String name, String selector,
			Class<T> optionClass, OptionIndexBase index) throws StorageException {
		IOption value = index.getValue(getKey(category, name, selector));
		if (value != null) {
			return optionClass.cast(value);
		}
		OptionDescriptor descriptor = getOptionDescriptor(name);
		if (descriptor != null && descriptor.isMultiOption() && selector == null) {
			return null;
		}
		return createDefault(optionClass);
	}

	/** Creates the default value of an option. */
	private static <T extends IOption> T createDefault(Class<T> optionClass) {
		try {
			return optionClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Could not create default value of option class " + optionClass, e);
			return null;
		}
	}

	/** Returns whether a value of the option is stored in the given category. */
	public boolean containsOptionValue(String category, String name, String selector,
			OptionIndexBase index) throws StorageException {
		return index.getValue(getKey(category, name, selector)) != null;
	}

	/**
	 * Returns all option values stored in the given category, by their full option
	 * name (name and selector).
	 */
	public Map<String, IOption> getOptions(String category, OptionIndexBase index)
			throws StorageException {
		String prefix = category + CATEGORY_SEPARATOR;
		Map<String, IOption> result = new LinkedHashMap<>();
		PairList<String, IOption> entries = index.getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); i++) {
			result.put(entries.getFirst(i).substring(prefix.length()), entries.getSecond(i));
		}
		return result;
	}

	/** Stores the value of an option in the given category. */
	public void putOption(String category, String name, String selector, IOption option,
			OptionIndexBase index) throws StorageException {
		index.setValue(getKey(category, name, selector), option);
	}

	/** Removes the value of an option from the given category. */
	public void removeOption(String category, String name, String selector,
			OptionIndexBase index) throws StorageException {
		index.removeValue(getKey(category, name, selector));
	}

	/**
	 * Returns all values of a multi option in the given category by their
	 * selector.
	 */
	protected Map<String, IOption> getMultiOptionAll(String category, String name,
			OptionIndexBase index) throws StorageException {
		String prefix = name + SELECTOR_SEPARATOR;
		Map<String, IOption> result = new LinkedHashMap<>();
		for (Map.Entry<String, IOption> entry : getOptions(category, index).entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				result.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return result;
	}
}
