package org.solmerio.engine.index.dependencies.cs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;

/** Recognizes Visual Studio project files (.csproj, .vbproj) as project modules. */
public class VisualStudioProjectModuleAnalyzer implements IProjectModuleAnalyzer {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterKeys(Set<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			String lowerCaseKey = key.toLowerCase(Locale.ROOT);
			if (lowerCaseKey.endsWith(".csproj") || lowerCaseKey.endsWith(".vbproj")) {
				result.add(key);
			}
		}
		return result;
	}
}
