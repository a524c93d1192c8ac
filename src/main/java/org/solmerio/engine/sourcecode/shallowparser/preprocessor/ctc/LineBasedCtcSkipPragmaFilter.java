package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Collects the lines between the pragmas <code>#pragma CTC SKIP</code> and
 * <code>#pragma CTC ENDSKIP</code> of the Testwell CTC++ coverage tool, which exclude code from
 * coverage measurement. Entities must be tested in document order; the predicate holds for the
 * entities inside a skipped region.
 */
public class LineBasedCtcSkipPragmaFilter implements Predicate<ShallowEntity> {

	/** Matches the pragma starting a skipped region. */
	private static final Pattern SKIP_PATTERN = Pattern.compile("^\\s*#\\s*pragma\\s+CTC\\s+SKIP\\b");

	/** Matches the pragma ending a skipped region. */
	private static final Pattern END_SKIP_PATTERN = Pattern.compile("^\\s*#\\s*pragma\\s+CTC\\s+ENDSKIP\\b");

	/** The lines in skipped regions. */
	private final Set<Integer> linesInCtcSkip = new TreeSet<>();

	/** The start line of the open skipped region, or -1. */
	private int skipStartLine = -1;

	/** {@inheritDoc} */
	@Override
	public boolean test(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.META) {
			String text = entity.getSubtype();
			if (SKIP_PATTERN.matcher(text).find()) {
				skipStartLine = entity.getStartLine();
			} else if (END_SKIP_PATTERN.matcher(text).find() && skipStartLine >= 0) {
				for (int line = skipStartLine; line <= entity.getStartLine(); line++) {
					linesInCtcSkip.add(line);
				}
				skipStartLine = -1;
			}
		}
		return skipStartLine >= 0;
	}

	/** Returns the lines in skipped regions. */
	public Set<Integer> getLinesInCtcSkip() {
		return linesInCtcSkip;
	}
}
