package org.solmerio.engine.abap.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utility methods for ABAP elements (uniform paths package/TYPE/object[/include].abap), ABAP
 * values and ABAP name conventions.
 */
public class AbapUtils {

	/** The ABAP file extension. */
	private static final String ABAP_EXTENSION = ".abap";

	/** The ABAP value of true. */
	private static final String ABAP_TRUE = "X";

	/** The characters an ABAP pattern of object paths may hold (after conversion). */
	private static final String ABAP_PATTERN_CHARACTERS = "[A-Z0-9_/$*+.]+";

	/** Returns the name of the source object of the element (the file name without extension). */
	public static String getSourceObjectName(ITokenElement element) {
		String name = StringUtils.substringAfterLast("/" + element.getUniformPath(), "/");
		if (name.toLowerCase(Locale.ROOT).endsWith(ABAP_EXTENSION)) {
			name = name.substring(0, name.length() - ABAP_EXTENSION.length());
		}
		return name;
	}

	/** Returns the object type of the element. */
	public static EAbapObjectType getSourceObjectType(ITokenElement element) throws SolmeRioException {
		return new ParsedAbapElementPath(element.getUniformPath()).getElementName().getObjectType();
	}

	/** Returns the name of the function group of the element, or null if it is in none. */
	public static String getFunctionGroupName(ITokenElement element) {
		try {
			return new ParsedAbapElementPath(element.getUniformPath()).getFunctionGroup();
		} catch (SolmeRioException e) {
			return null;
		}
	}

	/** Returns the name of the function module defined in the element ("FUNCTION name."), or null. */
	public static String getFunctionModuleName(ITokenElement element, ISolmeRioLogger logger)
			throws SolmeRioException {
		List<IToken> tokens = element.getTokens(logger);
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.FUNCTION) {
				return tokens.get(i + 1).getText().toUpperCase(Locale.ROOT);
			}
		}
		return null;
	}

	/** Returns whether the include is part of the main source of a class (sections and methods). */
	public static boolean isClassMainSourceInclude(String includeName) {
		return EClassIncludeType.CU.matches(includeName) || EClassIncludeType.CO.matches(includeName)
				|| EClassIncludeType.CI.matches(includeName) || EClassIncludeType.CM.matches(includeName);
	}

	/**
	 * Returns the location of a class include in the class main source held by the element: the
	 * public, protected or private section, or the implementation of a method.
	 */
	public static TextRegionLocation getLocationOfClassInclude(ITokenElement element, String includeName,
			ISolmeRioLogger logger) throws SolmeRioException {
		List<IToken> tokens = element.getTokens(logger);
		ETokenType section = null;
		// the number of a method include (base 36: CM001 is the first method implementation, CM00A the tenth)
		int methodNumber = 0;
		if (EClassIncludeType.CU.matches(includeName)) {
			section = ETokenType.PUBLIC;
		} else if (EClassIncludeType.CO.matches(includeName)) {
			section = ETokenType.PROTECTED;
		} else if (EClassIncludeType.CI.matches(includeName)) {
			section = ETokenType.PRIVATE;
		} else if (EClassIncludeType.CM.matches(includeName)) {
			section = ETokenType.METHOD;
			methodNumber = Integer.parseInt(includeName.substring(EClassIncludeType.PADDED_CLASS_NAME_LENGTH + 2), 36);
		}
		// the words are compared by text, as the ABAP scanner reads PUBLIC, PROTECTED and PRIVATE as identifiers
		for (int i = 0; section != null && i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(section.name()) && (section == ETokenType.METHOD
					? --methodNumber == 0 : tokens.get(i + 1).getText().equalsIgnoreCase("section"))) {
				IToken token = tokens.get(i);
				int line = token.getLineNumber() + 1;
				return new TextRegionLocation(element.getLocation(), element.getUniformPath(), token.getOffset(),
						token.getOffset() + token.getText().length(), line, line);
			}
		}
		throw new SolmeRioException(
				"Can not locate class include " + includeName + " in " + element.getUniformPath());
	}

	/** Returns whether the method entity lies in a class (definition or implementation). */
	public static boolean hasClassParent(ShallowEntity method) {
		ShallowEntity parent = method.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE;
	}

	/** Returns the package name as used in naming rules: upper case, without the '$' of local packages. */
	public static String normalizePackage(String packageName) {
		return StringUtils.removeStart(packageName, "$").toUpperCase(Locale.ROOT);
	}

	/**
	 * Returns the name of the program of the object as the ABAP coverage (SCOV) names it: the class
	 * pool of a class, the interface pool, the main program of a function group, else the object.
	 */
	public static String formatNameForSCOV(ParsedAbapElementPath path) {
		String name = path.getElementName().getObjectName().toUpperCase(Locale.ROOT);
		switch (path.getElementName().getObjectType()) {
		case CLAS:
			return StringUtils.rightPad(name, EClassIncludeType.PADDED_CLASS_NAME_LENGTH, '=') + "CP";
		case INTF:
			return StringUtils.rightPad(name, EClassIncludeType.PADDED_CLASS_NAME_LENGTH, '=') + "IP";
		case FUGR:
			if (name.startsWith("/")) {
				int namespaceEnd = name.indexOf('/', 1) + 1;
				return name.substring(0, namespaceEnd) + "SAPL" + name.substring(namespaceEnd);
			}
			return "SAPL" + name;
		default:
			return name;
		}
	}

	/**
	 * Converts a comma or line separated list of ant patterns for object paths (e.g. "**.abap") into
	 * the comma separated ABAP pattern list ('*' for any string, '+' for one character).
	 *
	 * @throws IllegalArgumentException
	 *             if a pattern can not be expressed in ABAP.
	 */
	public static String convertAntPatternList(String antPatterns) {
		List<String> abapPatterns = new ArrayList<>();
		for (String pattern : StringUtils.split(StringUtils.defaultString(antPatterns), ",\r\n")) {
			String abapPattern = pattern.trim().toUpperCase(Locale.ROOT).replaceAll("\\*+", "*").replace('?', '+');
			if (abapPattern.isEmpty()) {
				continue;
			}
			if (!abapPattern.matches(ABAP_PATTERN_CHARACTERS)) {
				throw new IllegalArgumentException("Pattern '" + pattern.trim()
						+ "' holds characters that are not allowed in ABAP object names.");
			}
			abapPatterns.add(abapPattern);
		}
		return String.join(",", abapPatterns);
	}

	/** Returns the ABAP boolean: "X" for true, " " for false. */
	public static String toAbapBool(boolean value) {
		if (value) {
			return ABAP_TRUE;
		}
		return " ";
	}

	/** Returns whether the ABAP boolean flag is set ('X'). */
	public static boolean toBoolean(char abapBool) {
		return ABAP_TRUE.charAt(0) == Character.toUpperCase(abapBool);
	}

	/** Builds the date from an ABAP date (yyyyMMdd) and time (HHmmss) in the given time zone. */
	public static Date buildUpdateDate(String date, String time, TimeZone timeZone) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(timeZone);
		format.setLenient(false);
		return format.parse(date + StringUtils.defaultIfEmpty(time, "000000"));
	}
}
