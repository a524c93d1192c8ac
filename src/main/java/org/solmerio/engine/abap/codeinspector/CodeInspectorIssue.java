package org.solmerio.engine.abap.codeinspector;

import java.util.Objects;

import org.solmerio.engine.resource.external_records.ExternalDataRecord;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * One issue of SAP Code Inspector.
 */
public class CodeInspectorIssue implements IDeepCloneable {

	/**
	 * Map for obtaining rule descriptions based on code and type of issues seen
	 * previously
	 */
	private static RuleDescriptionMap ruleDescriptionMap = new RuleDescriptionMap();

	/** Code inspector test type of underlying issue */
	private final ECodeInspectorTestType testType;

	/** When {@link #testType} is UNKNOWN, this stores the test type name. */
	private final String testTypeNameForUnknown;

	/** Code inspector message type of underlying issue */
	private final ECodeInspectorMessageType messageType;

	/** Line number of underlying issue */
	private final int line;

	/** Column number of underlying issue */
	private final int col;

	/** First parameter of underlying issue */
	private final String param1;

	/** Second parameter of underlying issue */
	private final String param2;

	/** Third parameter of underlying issue */
	private final String param3;

	/** Fourth parameter of underlying issue */
	private final String param4;

	/** Object the code inspector issue relates to */
	private final String sobjname;

	/** The original external data record when debugging is enabled. */
	private final ExternalDataRecord<ECodeInspectorResultFields> rawResultRecord;

	/** The message code, e.g. 034. */
	private final String messageCode;

	/**
	 * The message text pattern, e.g. Unit &1 must be an integer value with no
	 * more than &2 digits before the comma and no more than &3 places after the
	 * comma
	 */
	private final String messageTextPattern;

	/**
	 * The rule id, e.g. CL_CI_TEST_ROUND[034](W), CL_CI_TEST_SYSTAB[001](E),
	 * EXTENDED_CHECK[0017](E)
	 */
	private final String ruleId;

	/** Creates an issue from a Code Inspector result record. */
	public CodeInspectorIssue(
			ExternalDataRecord<ECodeInspectorResultFields> record,
			boolean debug) {
		String testTypeName = record.getValue(ECodeInspectorResultFields.TEST);
		// Unknown test names are kept verbatim so that the rule id still distinguishes different
		// unknown tests.
		testType = ECodeInspectorTestType.valueOfOrUnkown(testTypeName);
		if (testType == ECodeInspectorTestType.UNKNOWN_TEST) {
			testTypeNameForUnknown = testTypeName;
		} else {
			testTypeNameForUnknown = null;
		}
		// KIND must exactly name an ECodeInspectorMessageType constant, otherwise valueOf throws
		// IllegalArgumentException.
		messageType = ECodeInspectorMessageType
				.valueOf(record.getValue(ECodeInspectorResultFields.KIND));
		// LINE and COL must be decimal integers, otherwise parseInt throws NumberFormatException.
		line = Integer
				.parseInt(record.getValue(ECodeInspectorResultFields.LINE));
		col = Integer.parseInt(record.getValue(ECodeInspectorResultFields.COL));
		messageCode = record.getValue(ECodeInspectorResultFields.CODE);
		messageTextPattern = record.getValue(ECodeInspectorResultFields.TEXT);
		param1 = record.getValue(ECodeInspectorResultFields.PARAM1);
		param2 = record.getValue(ECodeInspectorResultFields.PARAM2);
		param3 = record.getValue(ECodeInspectorResultFields.PARAM3);
		param4 = record.getValue(ECodeInspectorResultFields.PARAM4);
		sobjname = record.getValue(ECodeInspectorResultFields.SOBJNAME);
		// The rule id needs testType, testTypeNameForUnknown, messageCode and messageType, so it
		// must be built after they are assigned.
		ruleId = CodeInspectorUtils.buildRuleId(testType,
				testTypeNameForUnknown, messageCode, messageType);
		// The raw record is kept only in debug mode, where toString prints it.
		if (debug) {
			rawResultRecord = record;
		} else {
			rawResultRecord = null;
		}

		// Registration must stay last, because the shared map receives this object and reads its
		// fields, including the rule id.
		ruleDescriptionMap.addIssue(this);
	}

	/** Creates an issue from the given values. */
	public CodeInspectorIssue(String testTypeName,
			ECodeInspectorMessageType messageType, int line, int col, String messageCode,
			String messageTextPattern, String param1, String param2, String param3, String param4,
			String sobjName) {
		ECodeInspectorTestType type;
		try {
			type = ECodeInspectorTestType.valueOf(testTypeName);
			// Clearing the name for known types keeps testTypeNameForUnknown null, as the
			// record-based constructor does.
			testTypeName = null;
		} catch (IllegalArgumentException e) {
			type = ECodeInspectorTestType.UNKNOWN_TEST;
		}
		testType = type;
		testTypeNameForUnknown = testTypeName;
		this.messageType = messageType;
		this.line = line;
		this.col = col;
		this.messageCode = messageCode;
		this.messageTextPattern = messageTextPattern;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		this.sobjname = sobjName;
		this.rawResultRecord = null;
		this.ruleId = CodeInspectorUtils.buildRuleId(testType,
				testTypeNameForUnknown, messageCode, messageType);

		// Same as in the record-based constructor: register only after every field is set.
		ruleDescriptionMap.addIssue(this);
	}

	/** Get the test type. */
	public ECodeInspectorTestType getTestType() {
		return testType;
	}

	/** Get the line number. */
	public int getLine() {
		return line;
	}

	/** Get the column number. */
	public int getCol() {
		return col;
	}

	/** Get the first parameter. */
	public String getParam1() {
		return param1;
	}

	/** Get the second parameter. */
	public String getParam2() {
		return param2;
	}

	/** Get the third parameter. */
	public String getParam3() {
		return param3;
	}

	/** Get the fourth parameter. */
	public String getParam4() {
		return param4;
	}

	/** Get the sobjname. */
	public String getSobjname() {
		return sobjname;
	}

	/** Get the message code. */
	public String getMessageCode() {
		return messageCode;
	}

	/** Get the message text pattern. */
	public String getMessageTextPattern() {
		return messageTextPattern;
	}

	/**
	 * Returns the description of the rule with the given id.
	 */
	public static String getRuleDescription(String ruleId) {
		// Reads the static map shared by all issues, filled by every issue constructed so far.
		return ruleDescriptionMap.getRuleDescription(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// messageTextPattern, testTypeNameForUnknown, ruleId and rawResultRecord are not part of
		// equality. Two issues from different unknown tests with otherwise equal fields are
		// therefore equal.
		return Objects.hash(col, line, messageCode, messageType, param1, param2,
				param3, param4, sobjname, testType);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CodeInspectorIssue other = (CodeInspectorIssue) obj;
		// The compared fields match exactly those hashed in hashCode; keep both lists in sync.
		if (col != other.col || line != other.line
				|| !Objects.equals(messageCode, other.messageCode)
				|| !Objects.equals(messageType, other.messageType)
				|| !Objects.equals(param1, other.param1)
				|| !Objects.equals(param2, other.param2)
				|| !Objects.equals(param3, other.param3)
				|| !Objects.equals(param4, other.param4)
				|| !Objects.equals(sobjname, other.sobjname)
				|| !Objects.equals(testType, other.testType)) {
			return false;
		}

		return true;
	}

	/** Returns the finding's message. */
	public String getFindingsMessage() {
		return CodeInspectorUtils.buildFindingsMessage(testType, messageCode, messageTextPattern, param1, param2, param3, param4);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// In debug mode the raw record is printed, otherwise the rendered findings message.
		if (rawResultRecord != null) {
			return rawResultRecord.toString();
		}
		return getFindingsMessage();
	}

	/** {@inheritDoc} */
	@Override
	public IDeepCloneable deepClone() {
		// no mutable types
		return this;
	}

	/** Get the corresponding color. */
	public ETrafficLightColor getColor() {
		// W and N give yellow; E, O and any other message type give red.
		switch (messageType) {
		case W:
		case N:
			return ETrafficLightColor.YELLOW;
		default:
			return ETrafficLightColor.RED;
		}
	}

	/** Returns the rule id, e.g. CL_CI_TEST_ROUND[034](W). */
	public String getRuleId() {
		return ruleId;
	}

	/** Whether this is an issue related to a source code line. */
	public boolean isLineIssue() {
		// Whether the line is meaningful depends on the test type and message code, not on the
		// line value itself.
		return testType.isLineIssue(messageCode);
	}
}
