package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link ProjectModuleIndex} up to date: each added or changed file
 * that a project module analyzer recognizes is stored as a module under its
 * uniform path, deleted files are removed.
 */
@ASolmeRioProcessor(description = "Synchronizes the project module index with the content.")
public class ProjectModuleIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The project module index to write to. */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "rw-index", description = "The project module index to write to.")
	public ProjectModuleIndex projectModuleIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		projectModuleIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		PairList<String, ProjectModule> modules = new PairList<>();
		for (IProjectModuleAnalyzer analyzer : DependencyAnalysisFactory.getProjectModuleAnalyzers()) {
			List<String> paths = new ArrayList<>(
					analyzer.filterKeys(new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings())));
			for (TokenElementInfo element : contentIndex.getValues(paths)) {
				if (element != null) {
					modules.add(element.getUniformPath(),
							analyzer.analyzeModule(element.getUniformPath(), element.getText()));
				}
			}
		}
		projectModuleIndex.setValues(modules);
		return null;
	}
}
