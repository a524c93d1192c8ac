package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for a public field that is set as a parameter of a processor. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioFieldParameter {
	/** Name of the parameter. */
	String parameter();

	/** Name of the attribute of the parameter. */
	String attribute();

	/** Description of the parameter. */
	String description() default "";

	/** Whether the parameter may be left out. */
	boolean optional() default false;
}
