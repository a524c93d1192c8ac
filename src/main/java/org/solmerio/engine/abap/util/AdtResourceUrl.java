package org.solmerio.engine.abap.util;

import java.util.Locale;

/**
 * A link to an ABAP source object in the ABAP Development Tools (adt://SYSTEM/sap/bc/adt/...),
 * optionally with a position.
 */
public class AdtResourceUrl {

	/** The URL. */
	private final String url;

	/** Constructor. */
	private AdtResourceUrl(String sapSystemId, String path, int line, int column) {
		String url = "adt://" + sapSystemId + "/sap/bc/adt/" + path.toLowerCase(Locale.ROOT);
		if (line > 0) {
			url += "#start=" + line + "," + Math.max(column, 0);
		}
		this.url = url;
	}

	/** Creates the URL of a class. */
	public static AdtResourceUrl createClassUrl(String sapSystemId, String className, int line, int column) {
		return new AdtResourceUrl(sapSystemId, "oo/classes/" + className + "/source/main", line, column);
	}

	/** Creates the URL of an interface. */
	public static AdtResourceUrl createInterfaceUrl(String sapSystemId, String interfaceName, int line, int column) {
		return new AdtResourceUrl(sapSystemId, "oo/interfaces/" + interfaceName + "/source/main", line, column);
	}

	/** Creates the URL of an enhancement implementation. */
	public static AdtResourceUrl createEnhancementUrl(String sapSystemId, String enhancementName) {
		return new AdtResourceUrl(sapSystemId, "enhancements/enhoxhb/" + enhancementName, 0, 0);
	}

	/** Creates the URL of an executable program. */
	public static AdtResourceUrl createProgramUrl(String sapSystemId, String programName, int line, int column) {
		return new AdtResourceUrl(sapSystemId, "programs/programs/" + programName + "/source/main", line, column);
	}

	/** Creates the URL of a program include. */
	public static AdtResourceUrl createProgramIncludeUrl(String sapSystemId, String includeName, int line,
			int column) {
		return new AdtResourceUrl(sapSystemId, "programs/includes/" + includeName + "/source/main", line, column);
	}

	/** Creates the URL of an include of a function group. */
	public static AdtResourceUrl createFunctionGroupIncludeUrl(String sapSystemId, String functionGroup,
			String includeName, int line, int column) {
		return new AdtResourceUrl(sapSystemId,
				"functions/groups/" + functionGroup + "/includes/" + includeName + "/source/main", line, column);
	}

	/** Creates the URL of a function module. */
	public static AdtResourceUrl createFunctionModuleUrl(String sapSystemId, String functionGroup,
			String functionModule, int line, int column) {
		return new AdtResourceUrl(sapSystemId,
				"functions/groups/" + functionGroup + "/fmodules/" + functionModule + "/source/main", line, column);
	}

	/** Returns the URL. */
	public String getUrl() {
		return url;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return url;
	}
}
