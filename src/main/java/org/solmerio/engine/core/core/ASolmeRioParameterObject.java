package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for a field holding an {@link ISolmeRioParameterObject} whose own parameters are parameters of the processor. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioParameterObject {
	/** Prefix for the names of the object's parameters. */
	String namePrefix() default "";

	/** Prefix for the descriptions of the object's parameters. */
	String descriptionPrefix() default "";
}
