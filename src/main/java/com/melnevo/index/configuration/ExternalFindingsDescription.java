package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;

/** Description of a kind of finding reported by an external analysis tool, identified by its type id. */
public class ExternalFindingsDescription implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The id of the finding type in the external tool. */
	private final String typeId;

	/** The readable name. */
	private final String name;

	/** The description of the finding. */
	private final String description;

	/** The default enablement (assessment) of the findings. */
	private final EFindingEnablement enablement;

	/** Constructor. */
	public ExternalFindingsDescription(String typeId, String name, String description,
			EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the readable name. */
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
