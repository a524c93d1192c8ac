package org.solmerio.engine.abap.codeinspector;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;

/** Utility methods for Code Inspector results. */
public class CodeInspectorUtils {

	/** Builds the rule id of a result, e.g. CL_CI_TEST_ROUND[034](W). */
	public static String buildRuleId(ECodeInspectorTestType testType, String testTypeNameForUnknown,
			String messageCode, ECodeInspectorMessageType messageType) {
		String test = testType.name();
		if (testType == ECodeInspectorTestType.UNKNOWN_TEST && testTypeNameForUnknown != null) {
			test = testTypeNameForUnknown;
		}
		return test + "[" + StringUtils.defaultString(messageCode) + "](" + messageType + ")";
	}

	/**
	 * Builds the message of a result: the text with its placeholders (&1 .. &4, or & for the next
	 * parameter) replaced by the parameters; the test and code if there is no text.
	 */
	public static String buildFindingsMessage(ECodeInspectorTestType testType, String messageCode,
			String textPattern, String param1, String param2, String param3, String param4) {
		if (StringUtils.isBlank(textPattern)) {
			return testType + " " + StringUtils.defaultString(messageCode);
		}
		String[] params = { param1, param2, param3, param4 };
		StringBuilder message = new StringBuilder();
		int next = 0;
		for (int i = 0; i < textPattern.length(); i++) {
			char c = textPattern.charAt(i);
			if (c != '&') {
				message.append(c);
				continue;
			}
			int index = next;
			if (i + 1 < textPattern.length() && textPattern.charAt(i + 1) >= '1'
					&& textPattern.charAt(i + 1) <= '4') {
				index = textPattern.charAt(++i) - '1';
			} else {
				next++;
			}
			if (index < params.length) {
				message.append(StringUtils.defaultString(params[index]).trim());
			}
		}
		return message.toString().trim();
	}

	/**
	 * Returns the element a result of the given object and sub-object belongs to (the include for
	 * include programs), or null for objects of other types.
	 */
	public static UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(String objType, String objName,
			String sobjType, String sobjName) {
		EAbapObjectType type;
		try {
			type = EAbapObjectType.valueOf(objType);
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
		if (type == EAbapObjectType.PROG && "PROG".equals(sobjType) && !StringUtils.isEmpty(sobjName)) {
			return new UniqueAbapElementName(sobjName, type);
		}
		return new UniqueAbapElementName(objName, type);
	}
}
