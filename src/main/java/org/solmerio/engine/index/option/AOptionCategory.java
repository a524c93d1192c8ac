package org.solmerio.engine.index.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Assigns an option class to a category of the option UI. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AOptionCategory {

	/** The category of the option. */
	EOptionCategory category();

	/** Hint for ordering the options within their category (lower first). */
	int orderingHint() default 0;
}
