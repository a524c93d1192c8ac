package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Abstract base class for checks that flag comparisons of an operand with
 * itself.
 */
public abstract class AvoidObjectComparisonWithSelfCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only statement entities are visited, so each comparison is examined once within the
		// statement that holds it.
		return "//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity)
			throws CheckException {

		// Only the statement's own start tokens are scanned, not tokens of nested entities.
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		List<Integer> indices = getIndicesOfComparisonExpression(tokens);
		for (int index : indices) {
			processComparisonExpression(tokens, index);
		}
	}

	/** Get the Indices of COMPARISON EXPRESSION in given statement. */
	protected abstract List<Integer> getIndicesOfComparisonExpression(UnmodifiableList<IToken> tokens);

	/** Process an identified COMPARISON EXPRESSION. */
	protected abstract void processComparisonExpression(UnmodifiableList<IToken> tokens, int index)
			throws CheckException;

	/**
	 * Check that the left and right hand side of the comparison expression are not
	 * the same tokens.
	 */
	protected void checkOperands(UnmodifiableList<IToken> tokens, int index) throws CheckException {
		// At index 0 the operator has no left operand, and tokens.get(-1) would throw.
		if (index <= 0) { // no token left of the operator
			return;
		}
		IToken firstOperand = tokens.get(index - 1);
		IToken secondOperand = tokens.get(getSecondOperandIndex(index));
		// Operands are compared by token text, so two separate tokens with the same spelling count
		// as the same operand.
		if (firstOperand.getText().equals(secondOperand.getText())) {
			createFinding("`" + firstOperand.getText() + "` is compared with itself.", firstOperand, secondOperand);
		}
	}

	/** Get the index of the second operand in COMPARISON EXPRESSION. */
	protected abstract int getSecondOperandIndex(int index);

}
