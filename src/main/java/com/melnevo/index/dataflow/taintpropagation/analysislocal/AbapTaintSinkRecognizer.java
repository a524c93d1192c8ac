/*
 * Recognizes taint sinks in a single ABAP statement by matching its token list against fixed
 * keyword patterns such as OPEN DATASET, CALL with literal or dynamic targets, SUBMIT, EXEC SQL,
 * OpenSQL DML, DO/WHILE bounds, CREATE OBJECT, PERFORM, OPEN CURSOR and frontend-service method
 * calls. getAbapSinkRelations hands the node's tokens to each checker in turn, and the checkers
 * append to one shared PairList. Each checker picks out a candidate variable, usually as
 * lower-cased token text, and asks TaintSinkRecognizer for a sink; candidates that yield nothing
 * add no relation. The static maps hold the function and method names and the formal parameters
 * whose actual arguments are treated as sinks.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collection of functions that highlight parts of the ABAP code as taint sinks
 * in the resulting Taint Flow graphs. Sinks are identified by examining the
 * statement tokens, e.g. the names of invoked functions and their arguments.
 *
 * @see TaintSinkRecognizer
 */
public class AbapTaintSinkRecognizer {
	/**
	 * Each template below carries a `%variableName%` placeholder and is passed unchanged to
	 * TaintSinkRecognizer together with the candidate variable name; this one is used for the
	 * called name in CALL TRANSACTION/FUNCTION/METHOD.
	 */
	private static final String GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Generic code invocation `%variableName%`";

	/**
	 * Used for `CREATE OBJECT obj TYPE ( cls )`, where cls is the candidate.
	 */
	private static final String DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE = "Dynamic creation of instance of class `%variableName%`";

	/**
	 * Used for `PERFORM ( name )`, where the subroutine name comes from a variable.
	 */
	private static final String GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of generic subroutine `%variableName%`";

	/**
	 * Used for `... IN PROGRAM ( prog )`, where the program name comes from a variable.
	 */
	private static final String GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of subroutine in generic program `%variableName%`";

	/**
	 * Shared by the OPEN DATASET, directory-function, frontend-service and OPEN CURSOR checks.
	 */
	private static final String OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE = "Tainted variable `%variableName%` determines which dataset is loaded.";

	private static final String OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE = "`OPEN DATASET FILTER` using tainted variable `%variableName%`";

	/**
	 * Used by checkForSystemCommandInjection for the token directly after CALL.
	 */
	private static final String SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Call target determined by tainted variable `%variableName%`";

	/**
	 * Used for CALL 'SYSTEM', the RFC remote-exec functions and the SXPG parameters.
	 */
	private static final String OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "OS command injection with tainted variable `%variableName%`";

	/**
	 * Used for READ/INSERT REPORT and GENERATE SUBROUTINE POOL operands.
	 */
	private static final String COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "ABAP Command Injection with tainted variable `%variableName%`";

	private static final String NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Native SQL injection with tainted variable `%variableName%`";

	/**
	 * Used for DO ... TIMES counts and the variables read by a WHILE condition.
	 */
	private static final String LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE = "Loop bound influenced by tainted variable `%variableName%`";

	private static final String GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE = "Submitted method determined by tainted variable `%variableName%`";

	private static final String GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Name of called entity is influenced by tainted variable `%variableName%`";

	/**
	 * Used when a read variable appears as `( var )` inside an OpenSQL statement; the template at
	 * the next field covers the other reads.
	 */
	private static final String OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in dynamic OpenSQL statement.";

	private static final String USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in OpenSQL statement.";

	/**
	 * Only forwarded to TaintSinkRecognizer; this class makes no logging calls of its own.
	 */
	private final ISolmeRioLogger logger;

	/**
	 * Compared with the statement's leading token text by TokenStreamTextUtils.hasSequence,
	 * followed by `=>`.
	 */
	private static final String CL_GUI_FRONTEND_SERVICES_CLASSNAME = "cl_gui_frontend_services";

	/**
	 * PairList.zip pairs the two lists by position, so entries must stay aligned: "file_copy" is
	 * the fifth name and gets the fifth set, {source, destination}. Keys are lower case without
	 * quotes because they are compared with the lower-cased method-name token.
	 */
	private static final Map<String, Set<String>> CL_GUI_FRONTEND_SERVICES_FUNCTIONS = PairList.zip(
			Arrays.asList("directory_create", "directory_delete", "directory_list_files",
					"directory_set_current", "file_copy", "file_delete", "file_get_attributes",
					"file_set_attributes", "gui_download", "gui_upload"),
			Arrays.asList(
					Collections.singleton("directory"),
					Collections.singleton("directory"),
					Collections.singleton("directory"),
					Collections.singleton("current_directory"),
					CollectionUtils.asHashSet("source", "destination"),
					Collections.singleton("filename"),
					Collections.singleton("filename"),
					Collections.singleton("filename"),
					Collections.singleton("filename"),
					Collections.singleton("filename")
			)).toMap();

	/**
	 * Keys keep the single quotes because they are compared with the raw text of a
	 * character-literal token after lower-casing: `CALL FUNCTION 'GUI_UPLOAD'` gives
	 * "'gui_upload'", which maps to the formal parameter "filename". Each function has exactly one
	 * formal parameter here.
	 */
	private static final Map<String, String> DIRECTORY_TRAVERSAL_FUNCTIONS = PairList.zip(
			Arrays.asList("'gui_upload'", "'gui_remove_directory'", "'gui_delete_file'",
					"'gui_download'", "'gui_get_file_info'", "'gui_create_directory'"),
			Arrays.asList("filename", "dirname", "file_name", "filename", "fname", "dirname")).toMap();

	/**
	 * Functions which execute arbitrary commands. Each function is mapped to the
	 * formal parameter names whose values are to be considered taint sinks.
	 */
	private static final Map<String, Set<String>> SXPG_FUNCTION_SINKS = CollectionUtils.asMap(
			Pair.createPair("'SXPG_COMMAND_EXECUTE'", CollectionUtils.asHashSet("additional_parameters")),
			Pair.createPair("'SXPG_COMMAND_EXECUTE_LONG'", CollectionUtils.asHashSet("additional_parameters", "long_params")),
			Pair.createPair("'SXPG_CALL_SYSTEM'", CollectionUtils.asHashSet("additional_parameters", "long_params")));

	public AbapTaintSinkRecognizer(ISolmeRioLogger logger) {
		this.logger = logger;
	}

	/**
	 * Recognizes sinks for the given graph node and returns them as taint graph
	 * relations.
	 */
	@SuppressWarnings("unchecked")
	PairList<TaintGraphReferenceBase, TaintGraphSink> getAbapSinkRelations(
			ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, ITokenElement element)
			throws SolmeRioException {
		// Shared accumulator: every checker below appends to it and none removes entries, so one
		// statement can produce relations from several checkers.
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		List<IToken> tokens = node.getTokens();
		// Statements of at most two tokens return an empty list before any checker runs.
		if (tokens.size() <= 2) {
			return PairList.emptyPairList();
		}

		// Every checker receives the same full token list and works on its own, so several can
		// match one statement; for example CALL FUNCTION 'SXPG_CALL_SYSTEM' is examined by the
		// RFC, generic-call, SXPG and directory checks alike.
		checkForOpenDatasetFilterSink(state, element, sinkRelations, tokens);

		checkForCallSystemFunctions(node, state, element, sinkRelations, tokens);

		checkForReadInsertReportSink(state, element, sinkRelations, tokens);

		checkForGenerateSubroutineSink(state, element, sinkRelations, tokens);

		checkForExecSQLSink(state, element, sinkRelations, tokens);

		checkForLoopIterationLimitSink(node, state, element, sinkRelations, tokens);

		checkForOpenDatasetSink(state, element, sinkRelations, tokens);

		checkForGenericModuleExecutionSink(state, element, sinkRelations, tokens);

		// The second call repeats the OpenSQL check on the tokens after `AS (`, so that a SELECT
		// which does not start the statement is covered as well.
		checkForOpenSqlInjectionSinks(node, state, element, sinkRelations, tokens);
		checkForOpenSqlInjectionSinkInWithStatement(node, state, element, sinkRelations, tokens);

		checkForSystemCommandInjection(state, element, sinkRelations, tokens);

		checkForCreateObjectSink(state, element, sinkRelations, tokens);

		checkForPerformCallToGenericCode(state, element, sinkRelations, tokens);

		checkForDirectoryTraversalSink(state, element, sinkRelations, tokens);

		checkForGuiFrontendServices(state, element, sinkRelations, tokens);

		checkForOpenCursorSink(state, element, sinkRelations, tokens);

		checkForSxpgCommands(state, element, sinkRelations, tokens);

		return sinkRelations;
	}

	private void checkForOpenSqlInjectionSinks(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// SELECT/DELETE/UPDATE/INSERT/MODIFY match unless the second token is REPORT; that
		// exclusion leaves `INSERT REPORT` to checkForReadInsertReportSink.
		if (tokens.size() >= 2
				&& EnumSet.of(ETokenType.SELECT, ETokenType.DELETE, ETokenType.UPDATE,
				ETokenType.INSERT, ETokenType.MODIFY).contains(tokens.get(0).getType())
				&& tokens.get(1).getType() != ETokenType.REPORT) {
			// Every variable the node reads is classified. A read written as `( var )` is dynamic
			// OpenSQL and becomes SQL_INJECTION; any other read becomes USER_DEPENDENT_DB_ACCESS.
			// In `SELECT * FROM (tab) WHERE x = lv`, tab is an injection candidate and lv a
			// DB-access candidate.
			for (String read : node.getReadWriteInfo().getReads()) {
				if (isEnclosedByParentheses(read, tokens)) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
							read,
							OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.SQL_INJECTION, element, logger));
				} else {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
							read, USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.USER_DEPENDENT_DB_ACCESS, element, logger));
				}
			}
		}
	}

	private void checkForOpenSqlInjectionSinkInWithStatement(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// The shortest statement that can hold `AS (` followed by an OpenSQL keyword has more than
		// four tokens.
		if (tokens.size() <= 4) {
			return;
		}
		// The sublist starts two tokens past AS, so the keyword test at index 0 applies to the
		// first token inside the parenthesis. The read set still comes from the whole node, while
		// the parenthesis test only sees the sublist.
		int startOfSequence = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, 0, ETokenType.AS, ETokenType.LPAREN);
		if (startOfSequence != -1) {
			checkForOpenSqlInjectionSinks(node, state, element, sinkRelations,
					tokens.subList(startOfSequence + 2, tokens.size()));
		}
	}

	/**
	 * Checks every `( IDENTIFIER )` triple; the identifier's text must equal the read name
	 * exactly, without case folding.
	 */
	private static boolean isEnclosedByParentheses(String variableName, List<IToken> tokens) {
		// The loop returns true on the first matching triple, so later triples are never examined.
		for (Integer lParenIndex : TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, 0, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN)) {
			if (tokens.get(lParenIndex + 1).getText().equals(variableName)) {
				return true;
			}
		}

		return false;
	}

	private void checkForGenericModuleExecutionSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// The token after SUBMIT is the candidate whatever its type, so `SUBMIT lv_prog` tests
		// lv_prog.
		if (tokens.size() >= 2
				&& TokenStreamUtils.startsWith(tokens, ETokenType.SUBMIT)) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(1).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger));
		}

		// The CALL branch reads tokens at indexes 1 to 3, so statements with fewer than three
		// tokens end here.
		if (tokens.size() < 3) {
			return;
		}

		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL)) {
			ETokenType calledEntityType = tokens.get(1).getType();
			if (EnumSet.of(ETokenType.TRANSACTION, ETokenType.FUNCTION, ETokenType.METHOD)
					.contains(calledEntityType)) {
				// When token 3 is `=>` or `->`, token 2 is a class or instance, as in `CALL METHOD
				// cl=>m`, and is not treated as the called name. In `CALL FUNCTION lv_fm EXPORTING
				// ...`, lv_fm is the candidate.
				if (!EnumSet.of(ETokenType.EQGT, ETokenType.ARROW)
						.contains(tokens.get(3).getType())) {
					if (AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))) {
						sinkRelations
								.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
										tokens.get(2).getText().toLowerCase(),
										GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE,
										state,
										tokens,
										ETaintSinkType.GENERIC_MODULE_EXECUTION,
										element,
										logger));
					}
				}
				// Dynamic parts in parentheses are checked for every CALL
				// TRANSACTION/FUNCTION/METHOD, whatever the direct-name test above decided.
				checkForDynamicGenericModuleExecution(state, element, sinkRelations, tokens);
			}
		}
	}

	private void checkForCreateObjectSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		if (tokens.size() < 6) {
			return;
		}

		// Pattern `CREATE OBJECT obj TYPE ( cls )`: obj is at index 2, TYPE at 3, `(` at 4, cls at
		// 5 and `)` at 6.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CREATE, ETokenType.OBJECT)
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))
				&& TokenStreamUtils.hasTokenTypeSequence(tokens, 3, ETokenType.TYPE, ETokenType.LPAREN)
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(5))
				&& tokens.get(6).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(5).getText().toLowerCase(),
					DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger));
		}
	}

	private void checkForPerformCallToGenericCode(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		if (tokens.size() <= 1 && tokens.get(0).getType() == ETokenType.PERFORM) {
			return;
		}
		// Pattern `PERFORM ( name )`, with the subroutine variable at index 2.
		if (tokens.size() >= 4 && TokenStreamUtils
				.hasTokenTypeSequence(tokens, 0, ETokenType.PERFORM, ETokenType.LPAREN)
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(2))
				&& tokens.get(3).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(2).getText().toLowerCase(),
					GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger));
		}
		// The `IN PROGRAM (` search starts at index 1 and does not require a leading PERFORM. In
		// `PERFORM sub IN PROGRAM ( prog )`, IN is at 2, so prog is at 5 and `)` at 6, which the
		// size check (> 6) guarantees.
		int startOfInProgram = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, 1, ETokenType.IN, ETokenType.PROGRAM, ETokenType.LPAREN);
		if (startOfInProgram != -1 && tokens.size() > startOfInProgram + 4 && AbapLanguageFeatureParser
				.isPossiblyIdentifier(tokens.get(startOfInProgram + 3))
				&& tokens.get(startOfInProgram + 4).getType() == ETokenType.RPAREN) {
			sinkRelations
					.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
							tokens.get(startOfInProgram + 3).getText().toLowerCase(),
							GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger));
		}
	}

	private void checkForDynamicGenericModuleExecution(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// Index 2 is where the called name begins after `CALL FUNCTION` or `CALL METHOD`.
		int patternStart = 2;
		// The last token is left out of the prefix test. `CALL FUNCTION ( lv_fm ) ...` makes
		// lv_fm, at index 3, a candidate; the later searches then start after the closing
		// parenthesis, at 5, and otherwise just past the plain name, at 3.
		if (TokenStreamUtils
				.startsWith(tokens.subList(2, tokens.size() - 1), ETokenType.LPAREN, ETokenType.IDENTIFIER,
						ETokenType.RPAREN)) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(3).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, element, logger));
			// skip the three tokens `( <identifier> )`
			patternStart += 3;
		} else {
			++patternStart;
		}

		if (tokens.size() <= patternStart) {
			return;
		}

		// Finds a dynamic class part `( cls )=>` or `( cls )->`. `->` is searched first, and only
		// the first match of either form is used. In `CALL METHOD ( lv_cls )=>m`, `)` is at 5, so
		// lv_cls is at 4 and `(` at 3.
		int rparenBeforeArrow = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.RPAREN, ETokenType.ARROW);
		if (rparenBeforeArrow == -1) {
			rparenBeforeArrow = TokenStreamUtils
					.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.RPAREN, ETokenType.EQGT);
		}
		if (rparenBeforeArrow != -1 && tokens.get(rparenBeforeArrow - 2).getType() == ETokenType.LPAREN) {
			// This variant takes the token index rather than the text, so TaintSinkRecognizer
			// reads the variable from the token itself.
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariableAt(
					rparenBeforeArrow - 1, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION,
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, element, state, logger));
		}
		// Finds a dynamic method part `->( meth )` or `=>( meth )`: with the arrow at k, `(` is at
		// k+1, meth at k+2 and `)` at k+3.
		int lparenAfterArrow = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.ARROW, ETokenType.LPAREN);
		if (lparenAfterArrow == -1) {
			lparenAfterArrow = TokenStreamUtils
					.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.EQGT, ETokenType.LPAREN);
		}
		if (lparenAfterArrow != -1 && tokens.get(lparenAfterArrow + 3).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariableAt(
					lparenAfterArrow + 2, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION,
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, element, state, logger));
		}
	}

	private void checkForLoopIterationLimitSink(ControlFlowNode node,
												MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
												PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// Only `DO var TIMES.` with an identifier count matches; a literal count such as `DO 5
		// TIMES.` is not an IDENTIFIER and adds nothing.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(),
				ETokenType.DO, ETokenType.IDENTIFIER, ETokenType.TIMES, ETokenType.DOT);
		if (index >= 0) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 1).getText().toLowerCase(),
					LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER,
					element, logger));
		}
		// Every known variable read by a WHILE condition becomes a loop-bound sink.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.WHILE)) {
			sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(
					node, LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
					ETaintSinkType.OTHER, logger));
		}
	}

	private void checkForExecSQLSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// EXEC SQL may appear anywhere in the token list; the token two places after EXEC,
		// directly following SQL, is the candidate.
		int index = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.EXEC, ETokenType.SQL);
		if (index >= 0 && (index + 2) < tokens.size()) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(index + 2).getText().toLowerCase(),
					NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.SQL_INJECTION, element, logger));
		}
	}

	private void checkForGenerateSubroutineSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// For `GENERATE SUBROUTINE POOL itab ...`, the token right after POOL, at index+3, holds
		// the generated source and is the candidate.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.GENERATE,
				ETokenType.SUBROUTINE, ETokenType.POOL);
		if (index >= 0 && (index + 3) < tokens.size()) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(index + 3).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.ABAP_COMMAND_INJECTION, element, logger));
		}
	}

	private void checkForReadInsertReportSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		if (tokens.size() < 3) {
			return;
		}

		// `READ REPORT prog` or `INSERT REPORT prog`: prog at index 2 is always tested. The FROM
		// branch below also tests the source table of `INSERT REPORT prog FROM itab`, found at
		// index 4.
		if (EnumSet.of(ETokenType.READ, ETokenType.INSERT).contains(tokens.get(0).getType())
				&& tokens.get(1).getType() == ETokenType.REPORT) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(2).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.ABAP_COMMAND_INJECTION, element, logger));

			if (tokens.size() >= 5 && tokens.get(3).getType() == ETokenType.FROM) {
				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
						tokens.get(4).getText().toLowerCase(),
						COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
						ETaintSinkType.ABAP_COMMAND_INJECTION, element, logger));
			}
		}
	}

	private void checkForCallSystemFunctions(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// The literal keeps its quotes and is compared case-insensitively, so `CALL 'system'`
		// matches as well. All known read variables of the statement become OS_COMMAND sinks,
		// because the parameters are not parsed individually.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(1).getText();
			if (literalText.equalsIgnoreCase("'SYSTEM'") || literalText.equalsIgnoreCase("'ThWpInfo'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
						ETaintSinkType.OS_COMMAND, logger));
			}
		}

		// Same treatment for CALL FUNCTION with a literal name of one of the two RFC
		// remote-execution functions.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION,
				ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(2).getText();
			if (literalText.equalsIgnoreCase("'RFC_REMOTE_EXEC'") ||
					literalText.equalsIgnoreCase("'RFC_REMOTE_PIPE'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens,
						ETaintSinkType.OS_COMMAND, logger));
			}
		}
	}

	private void checkForSxpgCommands(MethodTaintGraphGenerationAnalysisState state,
									  ITokenElement element,
									  PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations,
									  List<IToken> tokens) throws SolmeRioException {
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION,
				ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(2).getText();

			// The literal is upper-cased with its quotes kept to match the map keys. Functions not
			// in the map yield an empty set, and the loop does nothing for them.
			for (String sinkParameter : SXPG_FUNCTION_SINKS
					.getOrDefault(literalText.toUpperCase(), Collections.emptySet())) {
				// Only the named parameters listed for that function are inspected, e.g.
				// additional_parameters and long_params for 'SXPG_CALL_SYSTEM'.
				Optional<String> parameterValue = findNamedParameterValue(tokens, sinkParameter);
				if (parameterValue.isPresent()) {
					sinkRelations.addIfPresent(
							TaintSinkRecognizer.getSinkIfKnownVariable(parameterValue.get(),
									OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
									ETaintSinkType.OS_COMMAND, element, logger));
				}
			}
		}
	}

	/**
	 * Tries to find the value of the given named parameter in the given tokens. Only
	 * works for simple, well-formed parameter declarations like "parameter =
	 * content".
	 */
	private static Optional<String> findNamedParameterValue(List<IToken> tokens, String parameterName) {
		// Uses the first token anywhere in the statement whose text equals the parameter name,
		// ignoring case.
		int parameterIndex = TokenStreamTextUtils.findFirstCaseInsensitive(tokens, 0, tokens.size(), parameterName);

		// Only `name = identifier` qualifies; a literal or expression after `=` gives an empty
		// result, and the identifier is normalized before it is returned.
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, parameterIndex,
				ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER)) {
			return Optional.of(AbapLanguageFeatureParser.normalizeVariable(
					tokens.get(parameterIndex + 2).getText()));
		}

		return Optional.empty();
	}

	private void checkForSystemCommandInjection(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// Any CALL statement offers its second token as the candidate. For `CALL lv_target`, that
		// is the variable; for `CALL FUNCTION ...`, it is the keyword text, which only matters if
		// the state knows it.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL) && tokens.size() > 1) {
			String literalText = tokens.get(1).getText();
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					literalText.toLowerCase(),
					SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.OS_COMMAND, element, logger));
		}
	}

	private void checkForOpenDatasetFilterSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// FILTER is searched from the OPEN DATASET position onward, so a FILTER before OPEN
		// DATASET is ignored; the token after FILTER is the filter-command candidate.
		int openDataSetIndex = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, 0, ETokenType.OPEN, ETokenType.DATASET);
		if (openDataSetIndex != -1) {
			int filterIdentifierIndex = TokenStreamUtils
					.firstTokenOfTypeSequence(tokens, openDataSetIndex, ETokenType.FILTER);
			if (filterIdentifierIndex != -1 && tokens.size() > filterIdentifierIndex + 1) {
				IToken identifierToken = tokens.get(filterIdentifierIndex + 1);
				sinkRelations
						.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
								identifierToken.getText().toLowerCase().toLowerCase(),
								OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE, state, tokens,
								ETaintSinkType.OS_COMMAND, element, logger));
			}
		}
	}

	private void checkForOpenDatasetSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		int openDataSetIndex = TokenStreamUtils
				.firstTokenOfTypeSequence(tokens, 0, ETokenType.OPEN, ETokenType.DATASET);
		if (openDataSetIndex != -1) {
			// The dataset name follows OPEN DATASET directly, as in `OPEN DATASET lv_file FOR
			// INPUT`, where lv_file is at index 2.
			IToken identifierToken = tokens.get(openDataSetIndex + 2);
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					identifierToken.getText().toLowerCase(), OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE,
					state, tokens, ETaintSinkType.FILENAME, element, logger));
		}
	}

	private void checkForDirectoryTraversalSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION)) {
			IToken functionNameToken = tokens.get(2);
			// The function name must be a character literal; the quoted, lower-cased text is the
			// lookup key, so a variable function name never matches here.
			if (functionNameToken.getType() == ETokenType.CHARACTER_LITERAL
					&& DIRECTORY_TRAVERSAL_FUNCTIONS
					.containsKey(functionNameToken.getText().toLowerCase())) {
				// Each function has a single formal parameter, so at most one actual is returned,
				// and findAny takes it.
				Set<IToken> actuals = getActualsForExportingParameters(
						Collections.singleton(
								DIRECTORY_TRAVERSAL_FUNCTIONS.get(functionNameToken.getText().toLowerCase())),
						tokens);
				if (!actuals.isEmpty()) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
							actuals.stream().findAny().get().getText().toLowerCase(),
							OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.FILENAME, element, logger));
				}
			}
		}
	}

	/**
	 * Scan for usages of the file and directory functions of the
	 * cl_gui_frontend_services class.
	 */
	private void checkForGuiFrontendServices(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// The statement must begin with the class name and `=>`, which puts the method name at
		// index 2: `cl_gui_frontend_services=>file_copy( source = a destination = b )` yields
		// candidates a and b.
		if (TokenStreamTextUtils.hasSequence(tokens, 0, CL_GUI_FRONTEND_SERVICES_CLASSNAME, "=>")) {
			IToken functionNameToken = tokens.get(2);
			if (CL_GUI_FRONTEND_SERVICES_FUNCTIONS
					.containsKey(functionNameToken.getText().toLowerCase())) {
				Set<IToken> actuals = getActualsForExportingParameters(CL_GUI_FRONTEND_SERVICES_FUNCTIONS
						.get(functionNameToken.getText().toLowerCase()), tokens);
				// Each formal parameter listed for the method that has a matching actual adds its
				// own sink.
				for (IToken actual : actuals) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
							actual.getText().toLowerCase(), OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE,
							state, tokens, ETaintSinkType.FILENAME, element, logger));
				}
			}
		}
	}

	private void checkForOpenCursorSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// In `OPEN CURSOR c FOR SELECT ... FROM ( lv_tab )`, the search starts at index 3 past the
		// cursor name. With FROM at f, lv_tab is at f+2 and `)` must be at f+3, which the size
		// check guarantees.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR)) {
			int fromIndex = TokenStreamUtils
					.firstTokenOfTypeSequence(tokens, 3, ETokenType.FROM, ETokenType.LPAREN);
			if (fromIndex != -1 && tokens.size() > fromIndex + 3
					&& tokens.get(fromIndex + 3).getType() == ETokenType.RPAREN) {

				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
						tokens.get(fromIndex + 2).getText().toLowerCase(),
						OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION,
						element, logger));
			}
		}
	}

	/**
	 * Parses the whole statement as a method or function call and maps each formal name to its
	 * actual argument through the parsed named parameters. If parsing fails, the result is empty.
	 */
	private static Set<IToken> getActualsForExportingParameters(Set<String> formalParameterNames, List<IToken> tokens) {
		Optional<AbapMethodCallRecognizer.MethodCallInfo> callInfo = AbapMethodCallRecognizer.parse(tokens);
		if (!callInfo.isPresent()) {
			return Collections.emptySet();
		}
		Set<IToken> actualParameters = new HashSet<>();

		for (String formalParameterName : formalParameterNames) {
			// The actual is located by its text, as the first token in the statement with that
			// text. Callers only use getText, so which of several equal tokens is found does not
			// change the candidate name.
			String actualParameterName = callInfo.get().getNamedParameters().get(formalParameterName);
			int indexOfActual = TokenStreamTextUtils.findFirst(tokens, actualParameterName);
			// Actuals whose text is not found are dropped, and a set holds one entry when two
			// formal names resolve to the same token.
			if (indexOfActual != -1) {
				actualParameters.add(tokens.get(indexOfActual));
			}
		}

		return actualParameters;
	}
}
