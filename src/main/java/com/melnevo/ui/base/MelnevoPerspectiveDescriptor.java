package com.melnevo.ui.base;

import com.google.gson.annotations.Expose;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * Describes a perspective page.
 */
public final class MelnevoPerspectiveDescriptor {

	/**
	 * This identifies the perspective and is kept as a plain string, not an enum value.
	 */
	private final String enumLiteral;

	/**
	 * Display name, short summary and description have setters and may change after construction.
	 * All other fields are final.
	 */
	private String displayName;

	private final String simpleName;

	private final String page;

	private final String entryPoint;

	/** Indicates whether the perspective should be shown in the perspective selection */
	private final boolean visible;

	/** Indicates whether the perspective can only be used within a project context */
	private final boolean projectSpecific;

	private String shortSummary;

	private String description;

	/**
	 * The concrete perspective class handling the perspective web page
	 * request. <b>Excluded from JSON (de)serialization.</b>
	 */
	@Expose(serialize = false, deserialize = false)
	private final Class<? extends MelnevoPerspectiveBase> perspectiveClass;

	/** Determine whether the current user has access to this perspective */
	private final IPerspectiveVisibilityCheck visibilityCheck;

	public MelnevoPerspectiveDescriptor(String enumLiteral, String displayName, String simpleName, String entryPoint,
			boolean visible, boolean projectSpecific, String shortSummary, String description,
			Class<? extends MelnevoPerspectiveBase> cls, IPerspectiveVisibilityCheck visibilityCheck) {
		this.enumLiteral = enumLiteral;
		this.displayName = displayName;
		this.simpleName = simpleName;
		// The page is always the simple name plus ".html" and is fixed at construction. For
		// example, simple name "dashboard" gives "dashboard.html".
		this.page = simpleName + ".html";
		this.entryPoint = entryPoint;
		this.visible = visible;
		this.projectSpecific = projectSpecific;
		this.shortSummary = shortSummary;
		this.description = description;
		this.perspectiveClass = cls;
		this.visibilityCheck = visibilityCheck;
	}

	/**
	 * The enum literal used to identify the perspective.
	 */
	public String getEnumLiteral() {
		return enumLiteral;
	}

	/**
	 * The name displayed for the perspective.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The HTML page the perspective uses.
	 */
	public String getPage() {
		return page;
	}

	/**
	 * The JavaScript entry point of the perspective.
	 */
	public String getEntryPoint() {
		return entryPoint;
	}

	/**
	 * The simple name of the perspective, used as its JavaScript name.
	 */
	public String getJavaScriptName() {
		// This returns the same simple name the page name is derived from, so the script name and
		// the page name always share that stem.
		return simpleName;
	}

	/**
	 * Whether the perspective should be shown in the perspective selection.
	 */
	public boolean isVisible() {
		return visible;
	}

	public boolean isProjectSpecific() {
		return projectSpecific;
	}

	/**
	 * A short one sentence summary for what the perspective is used for.
	 */
	public String getShortSummary() {
		return shortSummary;
	}

	public void setShortSummary(String shortSummary) {
		this.shortSummary = shortSummary;
	}

	/**
	 * A more in depth description of the perspective.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The concrete perspective class handling the perspective web page
	 * request.
	 */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		return perspectiveClass;
	}

	/**
	 * Determine whether the current user has access to this perspective.
	 */
	public boolean isUserVisible(ServicePermissions permissions) throws StorageException {
		// The check given to the constructor decides. Callers must handle StorageException because
		// the check may read storage.
		return visibilityCheck.isUserVisible(permissions);
	}

	/**
	 * Checks whether the currently authenticated user is allowed to access the
	 * perspective.
	 */
	@FunctionalInterface
	public interface IPerspectiveVisibilityCheck {

		/**
		 * Check whether access to the perspective should be granted
		 */
		boolean isUserVisible(ServicePermissions permissions) throws StorageException;

	}

}
