package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Container for several {@link ASolmeRioServiceParameterDoc}s. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface ASolmeRioServiceParameterDocs {

	/** The parameter docs. */
	ASolmeRioServiceParameterDoc[] value();
}
