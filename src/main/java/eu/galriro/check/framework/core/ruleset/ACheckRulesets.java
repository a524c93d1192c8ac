package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The rules of several rule sets a check implements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ACheckRulesets {

	/** The rules. */
	ACheckRuleset[] value();
}
