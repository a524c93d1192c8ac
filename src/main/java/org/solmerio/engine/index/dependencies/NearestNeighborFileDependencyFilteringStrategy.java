package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Strategy keeping only the files declaring the type that are nearest to the
 * depending file in the directory tree, i.e. that share the longest directory
 * prefix with it (e.g. a header in the same directory beats one elsewhere).
 */
public class NearestNeighborFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> candidateFiles) {
		List<String> result = new ArrayList<>();
		int bestLength = -1;
		for (String candidate : candidateFiles) {
			int length = commonDirectoryDepth(uniformPath, candidate);
			if (length > bestLength) {
				result.clear();
				bestLength = length;
			}
			if (length == bestLength) {
				result.add(candidate);
			}
		}
		return result;
	}

	/** Returns the number of leading directories the two paths share. */
	private static int commonDirectoryDepth(String path1, String path2) {
		String[] segments1 = path1.split("/");
		String[] segments2 = path2.split("/");
		int depth = 0;
		while (depth < segments1.length - 1 && depth < segments2.length - 1
				&& segments1[depth].equals(segments2[depth])) {
			depth++;
		}
		return depth;
	}
}
