/*
 * Tracks, as a state machine, the order of labels, statements and exit statements met while
 * traversing one switch entity. It accepts only case labels, statements and an exit, repeated,
 * followed by a default clause that ends with an exit. visit sends each entity to a handler that
 * moves actualNodeType forward or to ERROR, and endVisit rejects exits found inside if bodies.
 * After the traversal, isValid, getErrorMessage and getCurrentEntity report the outcome to the
 * caller.
 */
package eu.galriro.check.cpp.misra.switches;

import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Visitor to check if a {@code switch} statement is well-formed.
 * @see SwitchStatementIsWellFormedCheck
 *
 */
public class WellFormedCheckVisitor implements IShallowEntityVisitor {

	/**
	 * Starts unset, so the first visited entity needs to be the switch itself, which sets
	 * SWITCH_STATEMENT.
	 */
	ESwitchNodeTypes actualNodeType;

	/**
	 * Internal type for the visited entity.
	 */
	enum ESwitchNodeTypes {
		SWITCH_STATEMENT,
		FIRST_CASE_LABEL_CLAUSE_LIST,
		SWITCH_CLAUSE,
		INTERIM_BREAK,
		CASE_LABEL_CLAUSE_LIST,
		FINAL_DEFAULT_CLAUSE_LIST,
		FINAL_SWITCH_CLAUSE,
		VALID_END,
		ERROR
	}

	private String errorMessage = "Switch statement is not well-formed, because it is incomplete";

	private ShallowEntity currentEntity;

	@Override
	public boolean visit(ShallowEntity entity) {
		// Loop entities are not entered, so statements inside loops, including their breaks, leave
		// the state untouched. Once ERROR is reached, descent stops and currentEntity stays at the
		// offending entity.
		if (!hasError() && !SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(entity.getSubtype())) {
			currentEntity = entity;
			if (isSwitch(entity)) {
				actualNodeType = ESwitchNodeTypes.SWITCH_STATEMENT;
			} else if (isCase(entity)) {
				handleCase();
			} else if (isDefault(entity)) {
				handleDefault();
			} else if (LanguageFeatureParser.CPP.isCaseOrDefaultExitStatement(entity)) {
				handleExitStatement();
			} else if (!entity.getSubtype().equals("anonymous block")) {
				handleStatements();
			}

			// Returning whether children exist lets the traversal descend into clause bodies and
			// nested blocks.
			return entity.hasChildren();
		}
		return false;
	}

	private void handleCase() {
		// A case opens a label list only at the start or right after an exit. A case after a plain
		// statement is a fall-through and fails.
		switch (actualNodeType) {
		case SWITCH_STATEMENT:
			actualNodeType = ESwitchNodeTypes.FIRST_CASE_LABEL_CLAUSE_LIST;
			break;
		case INTERIM_BREAK:
			actualNodeType = ESwitchNodeTypes.CASE_LABEL_CLAUSE_LIST;
			break;
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
			break;
		default:
			error("Unexpected `case` breaks the well-formedness");
			break;
		}
	}

	private void handleDefault() {
		// A default must follow an exit or join a later label list. A leading default, or one
		// stacked on the first case list, fails.
		switch (actualNodeType) {
		case INTERIM_BREAK:
		case CASE_LABEL_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.FINAL_DEFAULT_CLAUSE_LIST;
			break;
		default:
			error("Unexpected `default` breaks the well-formedness");
			break;
		}
	}

	private void handleExitStatement() {
		// Trace for `case 1: x = 3; break; default: break;`: SWITCH_STATEMENT,
		// FIRST_CASE_LABEL_CLAUSE_LIST, SWITCH_CLAUSE, INTERIM_BREAK, FINAL_DEFAULT_CLAUSE_LIST,
		// VALID_END. Two exits in a row fail.
		switch (actualNodeType) {
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
		case SWITCH_CLAUSE:
			actualNodeType = ESwitchNodeTypes.INTERIM_BREAK;
			break;
		case FINAL_DEFAULT_CLAUSE_LIST:
		case FINAL_SWITCH_CLAUSE:
			actualNodeType = ESwitchNodeTypes.VALID_END;
			break;
		default:
			error("Unexpected 'exit' statement breaks the well-formedness");
			break;
		}
	}

	private void handleStatements() {
		// Statements after an exit or after the final exit fail, because those states fall to the
		// default branch.
		switch (actualNodeType) {
		case FIRST_CASE_LABEL_CLAUSE_LIST:
		case CASE_LABEL_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.SWITCH_CLAUSE;
			break;
		case SWITCH_CLAUSE:
		case FINAL_SWITCH_CLAUSE:
			break;
		case FINAL_DEFAULT_CLAUSE_LIST:
			actualNodeType = ESwitchNodeTypes.FINAL_SWITCH_CLAUSE;
			break;
		default:
			error("Unexpected statement breaks the well-formedness");
			break;
		}
	}

	private void error(String message) {
		CCSMAssert.isNotEmpty(message, "The error message must be defined");
		this.errorMessage = message;
		actualNodeType = ESwitchNodeTypes.ERROR;
	}

	@Override
	public void endVisit(ShallowEntity entity) {
		// Leaving an if-condition entity while an exit has already been counted means the exit sat
		// inside that conditional, e.g. `case 1: if (f) { break; }`, which is rejected.
		if ((actualNodeType == ESwitchNodeTypes.INTERIM_BREAK || actualNodeType == ESwitchNodeTypes.VALID_END)
				&& SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES.contains(entity.getSubtype())) {

			error("Conditional 'exit' statement breaks the well-formedness");
		}
	}

	private static boolean isSwitch(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && entity.getSubtype().equals("switch");
	}

	private static boolean isDefault(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("default");
	}

	private static boolean isCase(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("case");
	}

	/**
	 * Only VALID_END is accepted, so a switch without a trailing default clause ending in an exit
	 * is never valid.
	 */
	boolean isValid() {
		return actualNodeType == ESwitchNodeTypes.VALID_END;
	}

	private boolean hasError() {
		return actualNodeType == ESwitchNodeTypes.ERROR;
	}

	protected String getErrorMessage() {
		return errorMessage;
	}

	protected ShallowEntity getCurrentEntity() {
		return currentEntity;
	}
}
