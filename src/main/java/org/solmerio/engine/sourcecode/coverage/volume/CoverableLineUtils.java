package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility methods for the coverable lines of a file.
 */
public class CoverableLineUtils {

	/**
	 * Returns the coverable lines of the (coverable) entities: the first line of each, as coverage
	 * tools report statements by their first line (statements with children by their header). For
	 * Python, whose statements end at their line, every line of a leaf statement counts.
	 */
	public static Set<Integer> determineLinesFromEntities(ELanguage language, Collection<ShallowEntity> entities) {
		Set<Integer> lines = new TreeSet<>();
		for (ShallowEntity entity : entities) {
			lines.add(entity.getStartLine());
			if (language == ELanguage.PYTHON && !entity.hasChildren()) {
				for (int line = entity.getStartLine(); line <= entity.getEndLine(); line++) {
					lines.add(line);
				}
			}
		}
		return lines;
	}
}
