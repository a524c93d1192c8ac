package org.solmerio.engine.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates ADT url for a sourcecode element. */
public class AdtUrlAnnotator {

	/**
	 * Default line corresponds to the first line as it is saved as 1 by ADT.
	 */
	private static final int DEFAULT_LINE = 1;

	/** Default column. */
	private static final int DEFAULT_COLUMN = 0;

	/** Returns ADT resource URL for given element. */
	public static AdtResourceUrl getAdtResourceUrl(ITokenElement element, String sapSystemId, ISolmeRioLogger logger)
			throws SolmeRioException {

		EAbapObjectType sourceObjectType = AbapUtils.getSourceObjectType(element);

		// The switch covers all five EAbapObjectType constants, so the default branch is reached
		// only for a constant added later without a case here.
		switch (sourceObjectType) {
		case CLAS:
			return AdtResourceUrl.createClassUrl(sapSystemId, AbapUtils.getSourceObjectName(element), DEFAULT_LINE,
					DEFAULT_COLUMN);
		case INTF:
			return AdtResourceUrl.createInterfaceUrl(sapSystemId, AbapUtils.getSourceObjectName(element), DEFAULT_LINE,
					DEFAULT_COLUMN);
		case ENHO:
			// Enhancement URLs carry no line or column.
			return AdtResourceUrl.createEnhancementUrl(sapSystemId, AbapUtils.getSourceObjectName(element));
		case PROG:
			return createProgramElementUrl(element, sapSystemId, logger);
		case FUGR:
			return createFunctinGroupElementUrl(element, sapSystemId, logger);
		default:
			throw new IllegalStateException("Unknown object type: " + sourceObjectType);
		}
	}

	/** Create URL for given program element . */
	private static AdtResourceUrl createProgramElementUrl(ITokenElement element, String sapSystemId,
			ISolmeRioLogger logger) throws SolmeRioException {
		String programName = AbapUtils.getSourceObjectName(element);

		if (isExecutableProgram(element, logger)) {
			return AdtResourceUrl.createProgramUrl(sapSystemId, programName, DEFAULT_LINE, DEFAULT_COLUMN);
		}
		return AdtResourceUrl.createProgramIncludeUrl(sapSystemId, programName, DEFAULT_LINE, DEFAULT_COLUMN);
	}

	/** Returns true if given element is an executable ABAP program or false if it is an include program. */
	private static boolean isExecutableProgram(ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		// Only the first keyword token decides: a leading REPORT or PROGRAM makes the element
		// executable, and any other first keyword makes it an include.
		for (IToken token : element.getTokens(logger)) {
			ETokenType tokenType = token.getType();
			if (tokenType.getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
				return tokenType == ETokenType.REPORT || tokenType == ETokenType.PROGRAM;
			}
		}
		// An element with no keyword token at all, such as an empty one, is treated as an include.
		return false;
	}

	/** Creates URL for given function group element . */
	private static AdtResourceUrl createFunctinGroupElementUrl(ITokenElement element, String sapSystemId,
			ISolmeRioLogger logger) throws SolmeRioException {

		String functionGroupName = AbapUtils.getFunctionGroupName(element);

		// Without a function group name no URL can be built, so callers of getAdtResourceUrl may
		// receive null.
		if (StringUtils.isEmpty(functionGroupName)) {
			return null;
		}

		String functionModuleName = AbapUtils.getFunctionModuleName(element, logger);

		// A missing function module name means the element is a function group include, addressed
		// by its source object name within the group.
		if (StringUtils.isEmpty(functionModuleName)) {
			return AdtResourceUrl.createFunctionGroupIncludeUrl(sapSystemId, functionGroupName,
					AbapUtils.getSourceObjectName(element), DEFAULT_LINE, DEFAULT_COLUMN);
		}

		return AdtResourceUrl.createFunctionModuleUrl(sapSystemId, functionGroupName, functionModuleName, DEFAULT_LINE,
				DEFAULT_COLUMN);
	}
}
