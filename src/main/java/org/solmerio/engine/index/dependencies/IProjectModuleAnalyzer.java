package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Set;

/** Recognizes the files that describe project modules (e.g. Visual Studio project files). */
public interface IProjectModuleAnalyzer {

	/** Returns the keys (uniform paths) of files that describe project modules. */
	Collection<String> filterKeys(Set<String> keys);

	/** Reads the module described by the content of the file at the uniform path. */
	ProjectModule analyzeModule(String uniformPath, String content);
}
