/*
 * Exclusion settings for one finding group. Each configured ANT pattern is converted and collected
 * into a pattern list, and a path counts as excluded when any collected pattern matches it. The
 * framework calls the adder once per configured exclusion entry.
 */
package com.melnevo.index.analysis;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

public class FindingExclusionFilter implements ISolmeRioParameterObject {

	private final PatternList exclusionPatterns = new PatternList();

	@ASolmeRioParameter(name = "exclusion", description = "Defines a pattern for files to be excluded for findings generation.")
	public void addExclusionPattern(
			@ASolmeRioAttribute(name = "pattern", description = "An ANT pattern.") String pattern) {
		// The converted pattern is appended, so several exclusion entries add up rather than
		// replace each other.
		exclusionPatterns.add(AntPatternUtils.convertPattern(pattern, false));
	}

	/** Returns whether the path should be ignored according to the configuration. */
	public boolean isPathExcluded(String uniformPath) {
		return exclusionPatterns.matchesAny(uniformPath);
	}

}
