package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents the HTTP method(s) a service answers and what it returns. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ASolmeRioServiceMethodDocs.class)
public @interface ASolmeRioServiceMethodDoc {

	/** The documented HTTP methods. */
	EHttpMethod[] method();

	/** The description of the returned value. */
	String returnValue();

	/** The description of what the method does. */
	String description() default "";
}
