package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the rule of a rule set a check implements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ACheckRulesets.class)
public @interface ACheckRuleset {

	/** The rule set. */
	ERuleset ruleset();

	/** The id of the rule within the rule set. */
	String ruleId();
}
