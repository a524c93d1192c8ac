package org.solmerio.engine.index.configuration.project;

/**
 * Modifies a project configuration after all analyses have configured it
 * (provided by an analysis configuration, applied by the project creator).
 */
public abstract class ProjectConfigurationModifierBase {

	/** Applies the modification to the project being created. */
	public abstract void modify(ProjectCreationProxy proxy);
}
