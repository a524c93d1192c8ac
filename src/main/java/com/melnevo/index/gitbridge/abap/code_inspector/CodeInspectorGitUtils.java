package com.melnevo.index.gitbridge.abap.code_inspector;

import java.util.Collections;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for the Code Inspector results stored in the Git repository of the ABAP Git bridge: the results of
 * an ABAP source file are stored next to it in a JSON file with the same name and an additional suffix.
 */
public class CodeInspectorGitUtils {

	/** Suffix of the Code Inspector results files. */
	public static final String CODE_INSPECTOR_FILE_SUFFIX = ".sci.json";

	/**
	 * The message codes with which Code Inspector reports that an extended check could not be executed. No such
	 * codes are configured, so results of extended checks are always taken from the current export.
	 */
	public static final Set<String> FAILED_EXTENDED_CHECK_MESSAGE_CODES = Collections.emptySet();

	/** Returns the path of the Code Inspector results file of the ABAP file with the given path. */
	public static String buildCodeInspectorFileName(String abapFileName) {
		return abapFileName + CODE_INSPECTOR_FILE_SUFFIX;
	}

	/** Returns the path of the ABAP file of the Code Inspector results file with the given path. */
	public static String buildAbapFileName(String codeInspectorFileName) {
		return StringUtils.stripSuffix(codeInspectorFileName, CODE_INSPECTOR_FILE_SUFFIX);
	}

	/** Returns whether the given path is that of a Code Inspector results file. */
	public static boolean isCodeInspectorFile(String path) {
		return path.endsWith(CODE_INSPECTOR_FILE_SUFFIX);
	}
}
