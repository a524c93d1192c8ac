/*
 * Holds one Code Inspector finding as raw record fields plus three values derived once in the
 * constructor: the test type, a message built from the code, text and four params, and a finding
 * type id. Every field is final except startLine, which begins equal to LINE and can be shifted by
 * addElementOffset. isFaildExecutionOfExtendedCheck combines the derived test type with the raw
 * CODE.
 */
package com.melnevo.index.gitbridge.abap.code_inspector;

import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorMessageType;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorTestType;

/** POJO for data from a Code Inspector result. */
public class CodeInspectorData {

	private final String INSPECID;
	private final String INSPECVERS;
	private final String CIUSER;
	private final String OBJTYPE;
	private final String OBJNAME;
	private final String TEST;
	private final int ERRCNT;
	private final int CONSECCNT;
	private final String SOBJNAME;
	private final String SOBJTYPE;
	private final int LINE;
	private final int COL;
	private final String KIND;
	private final String CODE;
	private final String PARAM1;
	private final String PARAM2;
	private final String PARAM3;
	private final String PARAM4;
	private final String TEXT;
	/**
	 * These three are not read from the record but computed from its fields during construction.
	 */
	private final ECodeInspectorTestType testType;
	private final String findingTypeId;
	private final String message;

	/**
	 * This is not part of the raw data structure but may be shifted by the
	 * offset from method include imports. Cannot be final.
	 */
	private int startLine;

	/**
	 * Arguments are stored as given; the only checks come from the lookups of TEST and KIND at the
	 * end.
	 */
	public CodeInspectorData(String inspecid, String inspecvers, String ciuser, String objtype, String objname,
			String test, int errcnt, int conseccnt, String sobjname, String sobjtype, int line, int col, String kind,
			String code, String param1, String param2, String param3, String param4, String text) {
		INSPECID = inspecid;
		INSPECVERS = inspecvers;
		CIUSER = ciuser;
		OBJTYPE = objtype;
		OBJNAME = objname;
		TEST = test;
		ERRCNT = errcnt;
		CONSECCNT = conseccnt;
		SOBJNAME = sobjname;
		SOBJTYPE = sobjtype;
		LINE = line;
		COL = col;
		KIND = kind;
		CODE = code;
		PARAM1 = param1;
		PARAM2 = param2;
		PARAM3 = param3;
		PARAM4 = param4;
		TEXT = text;
		// Without an offset, the reported start line is the raw line.
		startLine = LINE;
		// Must run before the next two statements, which both take testType; unknown TEST values
		// get a fallback type instead of failing.
		testType = ECodeInspectorTestType.valueOfOrUnkown(TEST);
		message = CodeInspectorUtils.buildFindingsMessage(testType, code, text, param1, param2, param3, param4);
		// Unlike TEST, KIND is resolved with a plain valueOf call.
		findingTypeId = CodeInspectorUtils.buildRuleId(testType, test, code,
				ECodeInspectorMessageType.valueOf(KIND));

	}

	/**
	 * Updates {@link #startLine} with the offset provided from method include
	 * imports.
	 */
	public void addElementOffset(int offset) {
		startLine = LINE + offset;
	}

	public String getINSPECID() {
		return INSPECID;
	}

	public String getINSPECVERS() {
		return INSPECVERS;
	}

	public String getCIUSER() {
		return CIUSER;
	}

	public String getOBJTYPE() {
		return OBJTYPE;
	}

	public String getOBJNAME() {
		return OBJNAME;
	}

	public String getTEST() {
		return TEST;
	}

	public int getERRCNT() {
		return ERRCNT;
	}

	public int getCONSECCNT() {
		return CONSECCNT;
	}

	public String getSOBJNAME() {
		return SOBJNAME;
	}

	public String getSOBJTYPE() {
		return SOBJTYPE;
	}

	public int getLINE() {
		return LINE;
	}

	public int getCOL() {
		return COL;
	}

	public String getKIND() {
		return KIND;
	}

	public String getCODE() {
		return CODE;
	}

	public String getPARAM1() {
		return PARAM1;
	}

	public String getPARAM2() {
		return PARAM2;
	}

	public String getPARAM3() {
		return PARAM3;
	}

	public String getPARAM4() {
		return PARAM4;
	}

	public String getTEXT() {
		return TEXT;
	}

	public ECodeInspectorTestType getTestType() {
		return testType;
	}

	public String getFindingTypeId() {
		return findingTypeId;
	}

	public String getMessage() {
		return message;
	}

	public int getStartLine() {
		return startLine;
	}

	/**
	 * Non-extended checks are always false; for extended checks, true only when CODE is in the
	 * known set of failure codes.
	 */
	public boolean isFaildExecutionOfExtendedCheck() {
		if (!testType.isExtendedCheck()) {
			return false;
		}
		return CodeInspectorGitUtils.FAILED_EXTENDED_CHECK_MESSAGE_CODES.contains(getCODE());
	}
}
