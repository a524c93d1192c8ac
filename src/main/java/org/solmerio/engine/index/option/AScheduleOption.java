package org.solmerio.engine.index.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a string field of an option as a cron schedule (e.g. "0 1 * * *") that
 * starts the given trigger class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AScheduleOption {

	/** The class of the trigger started by the schedule. */
	Class<?> triggerClass();
}
