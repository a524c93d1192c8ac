package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Includes the {@link ASolmeRioServiceParameterDoc}s of the fields of another
 * class, e.g. a filter object parsed from the request parameters.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIncludeSolmeRioServiceParameterDocs {

	/** The class whose fields carry the parameter docs. */
	Class<?> classWithParameters();
}
