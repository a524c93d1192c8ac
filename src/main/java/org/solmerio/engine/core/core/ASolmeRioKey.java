package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for a constant that names a key under which values are stored in nodes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioKey {
	/** Description of the key. */
	String description();

	/** Type of the values stored under the key. */
	String type();
}
