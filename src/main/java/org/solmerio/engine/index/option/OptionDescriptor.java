package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;

/** Describes a registered option: its name, description and the class of its values. */
public class OptionDescriptor {

	/** The name of the option. */
	private final String name;

	/** The description shown to the user. */
	private final String description;

	/** The class of the option values. */
	private final transient Class<? extends IOption> optionClass;

	/** Whether the option holds several values, distinguished by a selector. */
	private final boolean multiOption;

	/** Whether the option is hidden from the option schema. */
	private final boolean hidden;

	/** Constructor. */
	public OptionDescriptor(String name, String description,
			Class<? extends IOption> optionClass, boolean multiOption, boolean hidden) {
		this.name = name;
		this.description = description;
		this.optionClass = optionClass;
		this.multiOption = multiOption;
		this.hidden = hidden;
	}

	/** Returns the name of the option. */
	public String getName() {
		return name;
	}

	/** Returns the description of the option. */
	public String getDescription() {
		return description;
	}

	/** Returns the class of the option values. */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Returns whether the option holds several values distinguished by a selector. */
	public boolean isMultiOption() {
		return multiOption;
	}

	/** Returns whether the option is hidden from the option schema. */
	public boolean isHidden() {
		return hidden;
	}
}
