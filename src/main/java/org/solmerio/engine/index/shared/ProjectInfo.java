package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * Information on a project as stored in the project index: its id, its alias (an alternative
 * name by which it can be accessed), its name and description, and whether it is being deleted
 * or reanalyzed.
 */
public class ProjectInfo implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The id of the project. */
	private final String id;

	/** The alias of the project (may be <code>null</code>). */
	private String alias;

	/** The name of the project (<code>null</code> if none is set: the id is used). */
	private String name;

	/** The description of the project (may be <code>null</code>). */
	private String description;

	/** Whether the project is being deleted. */
	private boolean deleting;

	/** Whether the project is being reanalyzed. */
	private boolean reanalyzing;

	/** Constructor. */
	public ProjectInfo(String id, String alias) {
		this.id = id;
		this.alias = alias;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the alias. */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns the name of the project, or its id if no name is set. */
	public String getName() {
		if (name == null) {
			return id;
		}
		return name;
	}

	/** Sets the name of the project. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the description of the project (may be <code>null</code>). */
	public String getDescription() {
		return description;
	}

	/** Sets the description of the project. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Sets whether the project is being deleted. */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Returns whether the project is being reanalyzed. */
	public boolean isReanalyzing() {
		return reanalyzing;
	}

	/** Sets whether the project is being reanalyzed. */
	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	public boolean isDeletingOrReanalyzing() {
		return deleting || reanalyzing;
	}
}
