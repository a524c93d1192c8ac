package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The subtypes of statements that decide on a boolean condition.
 */
public class ConditionalStatementSubtypes {

	/** The subtypes of conditional statements. */
	private static final Set<String> SUBTYPES = new HashSet<>(
			Arrays.asList("if", "else if", "elseif", "elsif", "while", "do", "for"));

	/** Returns whether the entity is a statement deciding on a boolean condition. */
	public static boolean isConditionalStatement(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& SUBTYPES.contains(entity.getSubtype().toLowerCase(Locale.ROOT));
	}
}
