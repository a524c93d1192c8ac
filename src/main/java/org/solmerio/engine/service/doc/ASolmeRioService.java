package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation has to be used by all service classes and provides basic
 * meta-information such as the service's path.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioService {

	/**
	 * Identifier for the service. This is a short word used as part of the URL
	 * under which the service is invoked. Must be unique across all services.
	 */
	String id();

	/** The scopes this service is available. */
	ESolmeRioServiceScope[] scopes() default {};

	/** The scopes this service is available (services write either element). */
	ESolmeRioServiceScope[] scope() default {};

	/** Service type. */
	ESolmeRioServiceType[] type() default ESolmeRioServiceType.CORE;
}
