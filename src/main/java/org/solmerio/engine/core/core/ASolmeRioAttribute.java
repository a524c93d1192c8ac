package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for a method argument that is an attribute of a processor parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ASolmeRioAttribute {
	/** Name of the attribute. */
	String name();

	/** Description of the attribute. */
	String description() default "";

	/** Default value of the attribute, empty for none. */
	String defaultValue() default "";
}
