/*
 * Flags equality or inequality comparisons with `Single.NaN` or `Double.NaN` in statements and
 * attributes. For each `==` or `!=` token, it tests the three tokens just before the operator and,
 * failing that, the tokens just after it, against each NaN token sequence. A match creates a
 * finding at the first token of the sequence.
 */
package eu.galriro.check.cs;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Check for comparisons against NaN in C# code. */
@ACheck(name = "Test for NaN correctly", description = TestForNaNCorrectlyCheck.DESCRIPTION, groupName = "Correctness", languages = {
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class TestForNaNCorrectlyCheck extends EntityTokenCheckBase {

	protected static final String DESCRIPTION = "Use `IsNaN` to determine whether a value is not a number. It is not possible to determine whether a value is not a number by comparing it to another value. For example, `Double.NaN` is not even equal to itself.`";

	// A three-token operand ends directly before the operator. In `Double . NaN == x` the operator
	// is at index 3, so the left operand starts at 3 - 3 = 0.
	private static final int LEFT_OPERAND_OFFSET = -3;
	// The right operand starts right after the operator. In `x != Single . NaN` the operator is at
	// 1, so the check starts at 2.
	private static final int RIGHT_OPERAND_OFFSET = 1;

	// Each array holds the token texts of one qualified NaN constant, matched token by token.
	private static final Set<String[]> NAN_SEQUENCES = CollectionUtils.asHashSet(new String[] { "Single", ".", "NaN" },
			new String[] { "Double", ".", "NaN" });

	/** Constructor */
	public TestForNaNCorrectlyCheck() {
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// ATTRIBUTE is included so field initializers are examined as well as statement code.
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		List<Integer> operatorIndices = TokenStreamUtils.findAll(tokens,
				EnumSet.of(ETokenType.EQEQ, ETokenType.NOTEQ));
		for (Integer operatorIndex : operatorIndices) {
			int leftOperandIndex = operatorIndex + LEFT_OPERAND_OFFSET;
			// The index is negative when fewer than three tokens precede the operator, for example
			// `x == ...` at the start.
			if (leftOperandIndex >= 0) {
				if (checkIndexForNaN(tokens, leftOperandIndex)) {
					// Once the left side matched, the right side is skipped, so `Double.NaN ==
					// Single.NaN` yields one finding, not two.
					continue;
				}
			}
			int rightOperandIndex = operatorIndex + RIGHT_OPERAND_OFFSET;
			// The operator may be the last token, in which case there is no right operand to test.
			if (rightOperandIndex < tokens.size()) {
				checkIndexForNaN(tokens, rightOperandIndex);
			}
		}

	}

	/**
	 * Checks the operand starting at the given index for a NaN expression.
	 * <p>
	 * Returns <code>true</code> iff a finding has been created
	 */
	private boolean checkIndexForNaN(List<IToken> tokens, int index) throws CheckException {
		for (String[] nanSequence : NAN_SEQUENCES) {
			if (TokenStreamTextUtils.hasSequence(tokens, index, nanSequence)) {
				// The message joins the sequence without separators, giving for example ``Value
				// should not be tested against `Double.NaN` ``.
				createFinding("Value should not be tested against `" + StringUtils.concat(nanSequence, "") + "`",
						tokens.get(index));
				// The true result tells `processTokens` to skip the right operand.
				return true;
			}
		}
		return false;
	}

}
