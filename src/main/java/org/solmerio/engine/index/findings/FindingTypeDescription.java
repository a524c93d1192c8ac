package org.solmerio.engine.index.findings;

import java.io.Serializable;

import eu.galriro.check.framework.core.EFindingEnablement;

/** Describes a type of finding in the findings schema: its category, name, description and enablement. */
public class FindingTypeDescription implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The category (findings group of the analysis). */
	private final String category;

	/** The name of the finding type. */
	private final String name;

	/** The description. */
	private final String description;

	/** The enablement. */
	private final EFindingEnablement enablement;

	/** Constructor. */
	public FindingTypeDescription(String category, String name, String description,
			EFindingEnablement enablement) {
		this.category = category;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/** Returns the category. */
	public String getCategory() {
		return category;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}
}
