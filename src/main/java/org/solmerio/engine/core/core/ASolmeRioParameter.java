package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for a method that sets a parameter of a processor. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASolmeRioParameter {
	/** Name of the parameter. */
	String name();

	/** Description of the parameter. */
	String description() default "";

	/** Minimal number of occurrences of the parameter. */
	int minOccurrences() default 0;

	/** Maximal number of occurrences of the parameter (-1 for unbounded). */
	int maxOccurrences() default -1;
}
