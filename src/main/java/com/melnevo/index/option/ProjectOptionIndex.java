package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index represents the per project configuration of the option aggregator.
 * 
 * For each project we store a map from fully qualified class name to the
 * configured option instance.
 */
@AIndex(name = ProjectOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** Category for option selection. */
	public static final String PROJECT_OPTION_CATEGORY = "<p>";

	/** The name of the index. */
	public static final String INDEX_NAME = "project-options";

	/** Create a new ProjectOptionIndex. */
	public ProjectOptionIndex(IStore store) {
		// Compression, backup and NO_ROLLBACK come from the AIndex annotation. As an
		// IProjectIndex, option maps are kept per project.
		super(store);
	}
}
