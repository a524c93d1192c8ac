package eu.galriro.check.framework.shallowparser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The subtypes the shallow parsers give to statements.
 */
public class SubTypeNames {

	/** The subtypes of conditional statements. */
	public static final Set<String> IF_CONDITION_SUB_TYPE_NAMES = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("if", "else if", "elseif")));

	/** The subtypes of loops. */
	public static final Set<String> LOOP_SUB_TYPE_NAMES = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("for", "foreach", "while", "do", "loop")));
}
