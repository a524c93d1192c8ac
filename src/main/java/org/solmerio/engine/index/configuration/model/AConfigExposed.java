package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration as an option that is exposed to the user. The
 * option descriptors are created from these fields by
 * {@link ConfigurationBase#autoExpose()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AConfigExposed {

	/** The name of the option as shown to the user. */
	String name();

	/** The description of the option. */
	String description();

	/** The visibility of the option. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Whether changing this option requires a re-analysis of the project. */
	boolean changeRequiresReAnalysis() default true;

	/** Whether the value of a string option may span multiple lines. */
	boolean multilineText() default false;

	/** Names of options that are only relevant if this (boolean) option is enabled. */
	String[] dependentOptions() default {};
}
