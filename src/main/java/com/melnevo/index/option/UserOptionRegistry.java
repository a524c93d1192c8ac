package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/** Registry of the options each user can set, stored in the {@link UserOptionIndex}. */
public class UserOptionRegistry extends OptionRegistryBase {

	/** Singleton instance. */
	private static final UserOptionRegistry INSTANCE = new UserOptionRegistry();

	/** Constructor. */
	private UserOptionRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static UserOptionRegistry getInstance() {
		return INSTANCE;
	}
}
