package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as check; the {@link eu.galriro.check.framework.core.registry.CheckRegistry} finds
 * the classes carrying it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ACheck {

	/** The name of the check. */
	String name();

	/** The description of the check. */
	String description();

	/** The name of the group the check belongs to. */
	String groupName();

	/** The enablement (severity) of the check's findings unless configured otherwise. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.AUTO;

	/** The languages the check supports. */
	ELanguage[] languages();

	/** What the check needs to be prepared in its context. */
	ECheckParameter[] parameters() default {};
}
