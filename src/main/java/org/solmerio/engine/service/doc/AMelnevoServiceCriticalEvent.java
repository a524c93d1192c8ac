package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This annotation documents a Melnevo HTTP method as critical, if it triggers events that are considered
 * critical, e.g. an event that might invalidate a user's token.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(AMelnevoServiceCriticalEvents.class)
public @interface AMelnevoServiceCriticalEvent {

	/** The method name */
	EHttpMethod method();

	/** The HTTP message that would be shown to the user. Empty by default. */
	String message() default "";
}
