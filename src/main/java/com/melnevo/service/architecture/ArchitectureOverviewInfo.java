package com.melnevo.service.architecture;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * Represents a change to a architecture definition. Those immediate changes can
 * only consist of adding, modifying, or deleting a definition.
 */
@ExportToJavaScript
public class ArchitectureOverviewInfo {

	/** Types of possible pending change */
	public enum EArchitecturePendingChangeType {
		/** Addition */
		ADD,
		/** Modification */
		MODIFY,
		/** Deletion */
		DELETE,
		/** No change */
		NONE
	}

	/** Uniform path of the changed definition */
	private final String uniformPath;

	/** Type of change */
	private final EArchitecturePendingChangeType changeType;
	/** Whether this info represents an architecture from the repository */
	private final boolean isRepositoryArchitecture;
	/** Number of orphan types */
	private final int orphans;
	/** Number of violations */
	private final int violations;

	/**
	 * Constructor that initializes the change
	 */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture, int violations, int orphans) {
		// The argument order is violations before orphans. uniformPath and changeType must not be
		// null, since equals and hashCode dereference them.
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
	}

	/**
	 * @return the uniform path of the architecture
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * @return the type of change
	 */
	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		return uniformPath + ": " + changeType.name();
	}

	@Override
	public boolean equals(Object other) {
		// Only path and change type count for equality. Counts and the repository flag are
		// ignored, so two infos for the same path and change are equal.
		if (other instanceof ArchitectureOverviewInfo) {
			ArchitectureOverviewInfo otherChangeInfo = (ArchitectureOverviewInfo) other;
			return uniformPath.equals(otherChangeInfo.uniformPath) && changeType.equals(otherChangeInfo.changeType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses exactly the two fields compared in equals, which keeps it consistent with equals.
		return uniformPath.hashCode() + changeType.hashCode();
	}
}
