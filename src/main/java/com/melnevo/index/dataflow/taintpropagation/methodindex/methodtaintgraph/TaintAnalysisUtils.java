package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Helpers shared by the phases of the taint analysis. */
public class TaintAnalysisUtils {

	/** The JVM system property that switches on detailed logging of the taint analysis. */
	private static final String DETAILED_LOGGING_PROPERTY = "com.melnevo.taint-analysis.detailedLogging";

	/** Returns whether detailed logging is switched on (system property {@value #DETAILED_LOGGING_PROPERTY}). */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		return Boolean.getBoolean(DETAILED_LOGGING_PROPERTY);
	}

	/** Returns a location covering the given (non-empty) tokens of the element. */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, ITokenElement element)
			throws SolmeRioException {
		return ResourceUtils.createTextRegionLocationForFilteredOffsets(element, tokens.get(0).getOffset(),
				tokens.get(tokens.size() - 1).getEndOffset());
	}

	/** Returns whether the reference is a field or the value a called method writes into a field. */
	public static boolean isFieldOrReturnValueForField(TaintGraphReferenceBase reference) {
		return reference.getType() == EReferenceType.FIELD || (reference instanceof MethodCallReturnValueReference
				&& ((MethodCallReturnValueReference) reference).isForField());
	}
}
