package org.solmerio.engine.abap;

import java.util.Locale;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The parts of the uniform path of an ABAP source file, which has the form
 * "&lt;package path&gt;/&lt;object type&gt;/&lt;object name&gt;[/...].abap", e.g.
 * "ZROOT/ZSUB/CLAS/ZCL_FOO.abap" (package ZSUB) or "$TMP/PROG/ZREPORT.abap".
 */
public class ParsedAbapElementPath {

	/** The ABAP file extension. */
	private static final String ABAP_EXTENSION = ".abap";

	/** The package of the object (the last package of the package path). */
	private final String packageName;

	/** The object. */
	private final UniqueAbapElementName elementName;

	/** Parses the uniform path. */
	public ParsedAbapElementPath(String uniformPath) throws SolmeRioException {
		String[] segments = uniformPath.split("/");
		int typeIndex = -1;
		for (int i = segments.length - 2; i >= 0 && typeIndex < 0; i--) {
			if (isObjectType(segments[i])) {
				typeIndex = i;
			}
		}
		if (typeIndex < 1) {
			throw new SolmeRioException("Not an ABAP element path (package/type/name): " + uniformPath);
		}
		packageName = segments[typeIndex - 1];
		String objectName = segments[typeIndex + 1];
		if (objectName.toLowerCase(Locale.ROOT).endsWith(ABAP_EXTENSION)) {
			objectName = objectName.substring(0, objectName.length() - ABAP_EXTENSION.length());
		}
		elementName = new UniqueAbapElementName(objectName, EAbapObjectType.valueOf(segments[typeIndex]));
	}

	/** Returns whether the segment is the name of an object type. */
	private static boolean isObjectType(String segment) {
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type.name().equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the package of the object. */
	public String getPackageName() {
		return packageName;
	}

	/** Returns the object. */
	public UniqueAbapElementName getElementName() {
		return elementName;
	}

	/** Returns the name of the class, or null if the object is no class. */
	public String getClassName() {
		if (elementName.getObjectType() == EAbapObjectType.CLAS) {
			return elementName.getObjectName();
		}
		return null;
	}

	/** Returns the name of the function group, or null if the object is no function group. */
	public String getFunctionGroup() {
		if (elementName.getObjectType() == EAbapObjectType.FUGR) {
			return elementName.getObjectName();
		}
		return null;
	}
}
