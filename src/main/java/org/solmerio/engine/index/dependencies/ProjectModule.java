package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A module of a project (e.g. a Visual Studio project): its source files and the
 * names of the modules it references. Types of a file are visible to the files
 * of its module and of the modules referencing it.
 */
public class ProjectModule implements Serializable, Comparable<ProjectModule> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform paths of the source files. */
	private final List<String> sourceFiles;

	/** The names of the referenced modules. */
	private final List<String> moduleReferences;

	/** Constructor. */
	public ProjectModule(List<String> sourceFiles, List<String> moduleReferences) {
		this.sourceFiles = new ArrayList<>(sourceFiles);
		this.moduleReferences = new ArrayList<>(moduleReferences);
	}

	/** Returns the uniform paths of the source files. */
	public List<String> getSourceFiles() {
		return sourceFiles;
	}

	/** Returns the names of the referenced modules. */
	public List<String> getModuleReferences() {
		return moduleReferences;
	}

	/** Describes the module by its files and references (used for cache keys). */
	@Override
	public String toString() {
		return sourceFiles + "->" + moduleReferences;
	}

	/** Orders modules by their description. */
	@Override
	public int compareTo(ProjectModule other) {
		return toString().compareTo(other.toString());
	}
}
