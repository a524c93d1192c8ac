package org.solmerio.engine.abap.checks;

import eu.galriro.check.framework.core.CheckException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.util.AbapUtils;

/** Helper class to represent a naming rule for ABAP objects. */
/* package */class AbapObjectNamingRule {

	/** Macro for package placeholder */
	/* package */static final String PACKAGE_MACRO = "%{PACKAGE}";

	/** Regex for package name */
	private final Pattern packagePattern;

	/** Object pattern - if relative to a package, not compiled. */
	private final String objectRegEx;

	/**
	 * Storage of pre-compiled pattern if independent of a concrete package. Also
	 * used as a flag for whether the rule is relative to a package or not.
	 */
	private final Pattern globalObjectPattern;

	/**
	 * Type of object to which this rule applies.
	 */
	private final EAbapNamingTarget objectType;

	/**
	 * Creates a naming rule from the three given Strings. On execution, the
	 * ParsedAbapPath's package name matches {@code packageRegEx} and element
	 * name must match {@code objectRegEx}. If {@link #PACKAGE_MACRO} is part of
	 * {@code objectRegEx} this pattern must be applied to obtain a concrete
	 * pattern.
	 */
	public AbapObjectNamingRule(String packageRegEx, String objectRegEx,
			EAbapNamingTarget objectType) throws CheckException {
		// Patterns are compiled case-insensitively, so package and object patterns match
		// regardless of letter case.
		this.packagePattern = compileAndWrap(packageRegEx);
		this.objectRegEx = objectRegEx;
		this.objectType = objectType;
		// An object pattern containing the macro can only be compiled once a concrete package is
		// known. In that case globalObjectPattern stays null, and that null is what
		// patternForPackage checks.
		if (!this.objectRegEx.contains(PACKAGE_MACRO)) {
			globalObjectPattern = compileAndWrap(objectRegEx);
		} else {
			globalObjectPattern = null;
		}
	}

	/**
	 * Returns whether this rule applies to the given path / function name
	 * combination.
	 */
	public boolean appliesTo(ParsedAbapElementPath path,
			boolean useFunctionName) {

		EAbapObjectType type = path.getElementName().getObjectType();

		boolean typeMatch;
		if (useFunctionName) {
			// A function name is only checked by FUMO rules, and only when the element is a
			// function group (FUGR).
			typeMatch = objectType == EAbapNamingTarget.FUMO
					&& type == EAbapObjectType.FUGR;
		} else {
			// Enum.valueOf throws IllegalArgumentException if the object type has no constant of
			// the same name in EAbapNamingTarget.
			typeMatch = objectType == EAbapNamingTarget.ALL
					|| EAbapNamingTarget.valueOf(type.name())
							.equals(objectType);
		}

		// matches() requires the whole package name to match, not just a substring.
		return typeMatch
				&& packagePattern.matcher(path.getPackageName()).matches();
	}

	/**
	 * Returns a pattern for the object name with %{PACKAGE} resolved to
	 * packageName, ready to be matched against an object name.
	 */
	public Pattern patternForPackage(String packageName) throws CheckException {
		if (globalObjectPattern != null) {
			return globalObjectPattern;
		}
		// The normalized package name is inserted as quoted literal regex text. A new pattern is
		// compiled on every call for macro rules.
		String objectPatternString = objectRegEx.replace(PACKAGE_MACRO,
				Pattern.quote(AbapUtils.normalizePackage(packageName)));
		return compileAndWrap(objectPatternString);
	}

	/**
	 * Helper method to convert checked exception to {@link CheckException}.
	 */
	private static Pattern compileAndWrap(String pattern)
			throws CheckException {
		try {
			return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			throw new CheckException(e);
		}
	}
}
