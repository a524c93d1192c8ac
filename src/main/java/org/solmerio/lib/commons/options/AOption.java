package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method (with none or one parameter) as a command line option. The
 * option is given as "-c value" (short name) or "--config-file value" (long
 * name).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AOption {

	/** The short name of the option (used as "-x"), or the null char for none. */
	char shortName() default 0;

	/** The long name of the option (used as "--name"), or empty for none. */
	String longName() default "";

	/** The description of the option shown in the usage message. */
	String description() default "";

	/**
	 * If true, the option takes all following arguments (up to the next
	 * option) and calls the method once for each of them.
	 */
	boolean greedy() default false;
}
