package org.solmerio.engine.abap.checks;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Check that the names of ABAP objects and functions follow the configured
 * naming rules.
 */
@ACheck(name = "Object Naming", description = "Checks if the naming of ABAP objects is according to specified rules.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.ABAP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ObjectNamingCheck extends CheckImplementationBase {

	/** Label for function names. */
	private static final String FUNCTION_LABEL = "Function";

	/** Label for object names. */
	private static final String OBJECT_LABEL = "Object";

	/** Permitted object types */
	private static final String TYPES = "PROG, CLAS, INTF, FUGR, FUMO, ALL";

	/** List of naming rules - one per line. */
	@ACheckOption(name = "Object Naming Rules", description = "One naming rule per line in the form [Object Type];[Package Pattern];[Object Pattern]. Possible object types are "
			+ TYPES + ". Any object whose package pattern matches must be named so that the object pattern matches as well. "
			+ "Within the object pattern, the (normalized) package name can be referred to as "
			+ AbapObjectNamingRule.PACKAGE_MACRO
			+ ". Patterns are treated case-insensitively.", multilineText = true)
	public List<String> rules = Arrays.asList("ALL;.*;.*");

	/** Pattern separating the elements of a naming rule. */
	private static final Pattern RULE_SEPARATOR = Pattern.compile(";");

	/** List of naming rules to apply, built during {@link #initialize()} */
	private List<AbapObjectNamingRule> namingRules = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		for (String rule : rules) {
			// Pattern.split drops trailing empty strings, so "ALL;.*;" yields only two parts.
			// Fields after the third are ignored.
			String[] ruleParts = RULE_SEPARATOR.split(rule);

			try {
				// valueOf is case-sensitive, so "all" or "clas" is rejected as an invalid object
				// type.
				EAbapNamingTarget targetType = EAbapNamingTarget
						.valueOf(ruleParts[0]);
				// A syntax error in either pattern surfaces as a CheckException from the rule
				// constructor, not through the catch below.
				namingRules.add(new AbapObjectNamingRule(ruleParts[1],
						ruleParts[2], targetType));
			} catch (IllegalArgumentException e) {
				throw new CheckException("'" + ruleParts[0]
						+ "' is not a valid object type. Only permitted values are: "
						+ TYPES, e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		try {
			// Parse failures of the uniform path arrive as SolmeRioException and are rethrown as
			// CheckException at the end.
			ParsedAbapElementPath path = new ParsedAbapElementPath(
					context.getUniformPath());

			// object rules
			checkPatternsAndCreateFinding(
					path.getElementName().getObjectName(),
					getObjectPatterns(path, false, namingRules), OBJECT_LABEL);

			// function rules
			String functionName = getFunctionName();
			// Function rules are only evaluated when the syntax tree contains a function entity.
			if (functionName != null) {
				checkPatternsAndCreateFinding(functionName,
						getObjectPatterns(path, true, namingRules),
						FUNCTION_LABEL);
			}

		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/**
	 * Returns the name of the function this program is a part of, if any. The
	 * name will be lower-case.
	 */
	private String getFunctionName() throws CheckException {

		List<ShallowEntity> functions = ShallowEntityTraversalUtils
				.selectEntities(context.getAbstractSyntaxTree(),
						ObjectNamingCheck::isFunction);

		if (functions.isEmpty()) {
			return null;
		}

		// Only the first function found is checked. Lower-casing affects only the finding text,
		// because every rule pattern is case-insensitive.
		return functions.get(0).getName().toLowerCase();
	}

	/**
	 * Predicate that returns whether the entity is a function.
	 */
	private static boolean isFunction(ShallowEntity entity) {
		// The subtype comparison is an exact, case-sensitive string match.
		return entity.getType().equals(EShallowEntityType.METHOD)
				&& entity.getSubtype().equals("function");
	}

	/**
	 * Creates a finding for each pattern the name does not match.
	 */
	private void checkPatternsAndCreateFinding(String name,
			List<Pattern> patterns, String label) throws CheckException {
		// Every applicable rule is checked independently. A name that violates several rules gets
		// one finding per rule, and an empty list produces no findings.
		for (Pattern pattern : patterns) {
			if (!pattern.matcher(name).matches()) {
				// The message shows the resolved pattern, with the macro already replaced by the
				// package name.
				createFinding(String.format("%s name '%s' violates naming rule '%s'", label, name, pattern.pattern()));
			}
		}
	}

	/**
	 * Find the list of patterns to be applied to this program, depending on
	 * whether we are dealing with a function name or not. Resolves the package
	 * pattern on {@code path}.
	 */
	private static List<Pattern> getObjectPatterns(ParsedAbapElementPath path,
			boolean isFunctionName, List<AbapObjectNamingRule> namingRules)
					throws CheckException {
		ArrayList<Pattern> objectPatterns = new ArrayList<>();

		// Patterns keep the order of the configured rules.
		for (AbapObjectNamingRule rule : namingRules) {
			if (rule.appliesTo(path, isFunctionName)) {
				// Macro rules are resolved against this element's package, so each element may get
				// different concrete patterns.
				objectPatterns.add(rule.patternForPackage(path.getPackageName()));
			}
		}

		return objectPatterns;
	}

}
