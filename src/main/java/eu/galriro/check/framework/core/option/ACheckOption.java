package eu.galriro.check.framework.core.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as option that can be set from the configuration (see
 * {@link eu.galriro.check.framework.core.CheckInstance#setOption(String, String)}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ACheckOption {

	/** The name of the option. */
	String name();

	/** The description of the option. */
	String description();

	/** Whether the value is edited as multi-line text. */
	boolean multilineText() default false;
}
