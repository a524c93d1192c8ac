/*
 * Flags comparisons made with == or != against a boolean literal, whichever side the literal is
 * on. For each selected statement, processEntity searches that statement's own start tokens for
 * the four two-token orders and reports one finding per match, at the first token of the matched
 * pair.
 */
package eu.galriro.check.clike;

import static eu.galriro.check.framework.scanner.ETokenType.BOOLEAN_LITERAL;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Checks whether equality is tested against a boolean literal.
 */
@ACheck(name = "Equality check with boolean literal", description = "Checking equality with boolean literals is "
		+ "unnecessarily verbose. For instance, conditions like `if (value == true)` can be simplified to `if (value)`.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = { ELanguage.CPP,
				ELanguage.CS, ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class EqualityTestWithBooleanLiteralCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Matches statement entities at any depth of the tree, not only top-level ones.
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		List<Integer> indexes = new ArrayList<>();
		// Both operand orders are searched, so `x == true` and `true == x` both match; each
		// finding sits on the pair's first token, e.g. the `!=` in `x != false` but the `false` in
		// `false == x`.
		addIndexOfTokenSequences(indexes, tokens, EQEQ, BOOLEAN_LITERAL);
		addIndexOfTokenSequences(indexes, tokens, NOTEQ, BOOLEAN_LITERAL);
		addIndexOfTokenSequences(indexes, tokens, BOOLEAN_LITERAL, EQEQ);
		addIndexOfTokenSequences(indexes, tokens, BOOLEAN_LITERAL, NOTEQ);

		// `true == false` matches both BOOLEAN_LITERAL EQEQ (start 0) and EQEQ BOOLEAN_LITERAL
		// (start 1), so it yields two findings.
		for (Integer index : indexes) {
			createFinding("Avoid comparisons to boolean literals", tokens.get(index));
		}

	}

	/**
	 * Adds the indexes where token sequences start which match the {@code tokenTypes}.
	 */
	private static void addIndexOfTokenSequences(List<Integer> indexes, List<IToken> tokens,
			ETokenType... tokenTypes) {
		// Appends the start index of every place where the given types occur in a row, searching
		// from index 0.
		indexes.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, tokenTypes));
	}
}
