/*
 * Reports JavaScript strict comparisons (=== or !==) whose two operands are the same. The shared
 * base gets three JavaScript-specific pieces: the positions of every strict operator in the token
 * list, the handling of each position, and where the second operand begins. Each position is
 * passed straight to the inherited checkOperands.
 */
package eu.galriro.check.javascript;

import eu.galriro.check.base.AvoidObjectComparisonWithSelfCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Avoid comparisons with itself.
 */
@ACheck(name = "Object reference comparison with itself", description = "`===` or `!==` with the same object for both operands will always return true.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.JAVASCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidObjectReferenceComparisonWithSelfCheck extends AvoidObjectComparisonWithSelfCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processComparisonExpression(UnmodifiableList<IToken> tokens, int index) throws CheckException {
		// No extra filtering is done here. Every operator position found below is checked.
		checkOperands(tokens, index);
	}

	/** {@inheritDoc} */
	@Override
	protected List<Integer> getIndicesOfComparisonExpression(UnmodifiableList<IToken> tokens) {
		// Only the strict operators are collected, so loose == and != comparisons are never
		// examined by this check.
		return TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.EQEQEQ, ETokenType.NOTEQEQ));
	}

	/** {@inheritDoc} */
	@Override
	protected int getSecondOperandIndex(int index) {
		// The right-hand operand starts on the token right after the operator. For a === a, the
		// operator at index 1 yields index 2.
		return index + 1;
	}
}
