package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Repeated annotation for {@link AMelnevoServiceCriticalEvent}. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AMelnevoServiceCriticalEvents {

	/** List of critical events */
	AMelnevoServiceCriticalEvent[] value();
}
