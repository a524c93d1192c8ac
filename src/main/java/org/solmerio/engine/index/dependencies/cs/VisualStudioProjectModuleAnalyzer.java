package org.solmerio.engine.index.dependencies.cs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.ProjectModule;
import org.solmerio.engine.resource.util.UniformPathUtils;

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

	/** Pattern of the source files of a project; group 1 is the relative path. */
	private static final Pattern COMPILE_ITEM = Pattern.compile("<Compile\\s+Include\\s*=\\s*\"([^\"]+)\"");

	/** Pattern of the referenced projects; group 1 is the relative path. */
	private static final Pattern PROJECT_REFERENCE = Pattern
			.compile("<ProjectReference\\s+Include\\s*=\\s*\"([^\"]+)\"");

	/**
	 * {@inheritDoc}
	 * <p>
	 * The source files are the compile items, the references are the uniform paths
	 * of the referenced project files (both relative to the project file).
	 */
	@Override
	public ProjectModule analyzeModule(String uniformPath, String content) {
		return new ProjectModule(resolveIncludes(uniformPath, content, COMPILE_ITEM),
				resolveIncludes(uniformPath, content, PROJECT_REFERENCE));
	}

	/** Returns the uniform paths of the items that the pattern matches. */
	private static List<String> resolveIncludes(String uniformPath, String content, Pattern pattern) {
		List<String> result = new ArrayList<>();
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			result.add(UniformPathUtils.resolveRelativePath(uniformPath, matcher.group(1).replace('\\', '/')));
		}
		return result;
	}
}
