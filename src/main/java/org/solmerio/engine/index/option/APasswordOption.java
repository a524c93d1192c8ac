package org.solmerio.engine.index.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a string field of an option as a password, which is masked when sent to clients. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface APasswordOption {
	// marker annotation
}
