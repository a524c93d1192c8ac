package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents a request parameter of a service. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
@Repeatable(ASolmeRioServiceParameterDocs.class)
public @interface ASolmeRioServiceParameterDoc {

	/** The name of the parameter. */
	String name();

	/** The description of the parameter. */
	String description();

	/** Whether the parameter must be given. */
	boolean required() default true;

	/** The HTTP methods the parameter applies to; empty for all. */
	EHttpMethod[] methods() default {};
}
