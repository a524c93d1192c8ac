package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/** Registry of the options each project can set, stored in the {@link ProjectOptionIndex}. */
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
}
