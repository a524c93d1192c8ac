package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * <ccc>
 * <p>
 * This check finds usages of {@code char[]} or {@code int[]} as last entry in a structure (Flexible array member) and
 * flags them as possibly harmful.
 * 
 * <p>
 * <b>Example</b>
 * 
 * <pre>
 * <p>
 * ::
 * 
 *  struct bad_struct { int n_ints; char c[]; };
 * </p>
 * </pre>
 * 
 * </p>
 *
 * <p>
 * <b>Deviations</b>
 *
 * <ul>
 * <li>None, so far.</li>
 * </ul>
 * 
 * </ccc>
 */
@ACheck(
		name = "Flexible array members",
		description = "Flexible array members shall not be used, because `sizeof` may behave in an unexpected way for other programmers.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.YELLOW,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "18.7", ruleset = ERuleset.MISRA)
public class FlexibleArrayMemberCheck extends EntityCheckBase {

	private static final TokenPattern FLEXIBLE_ARRAY_MEMBER_PATTERN = new TokenPattern()
			.sequence(
					ETokenType.IDENTIFIER, // name of the array member
					ETokenType.LBRACK,
					ETokenType.RBRACK,
					ETokenType.SEMICOLON
			).endOfStream();

	@Override
	protected String getXPathSelectionString() {
		// Only the last child of each struct is checked, since a flexible array member must be the
		// final member.
		return "(//TYPE[subtype('struct')]/child::node()[position()=last()])";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> allTokens = context.getTokens();
		List<IToken> entityTokens = entity.includedTokens();
		// The matching range is the entity's first to last token in the whole-file list. The end
		// index is exclusive, hence the + 1.
		int startIndex = allTokens.indexOf(entityTokens.get(0));
		int endIndex = allTokens.indexOf(entityTokens.get(entityTokens.size() - 1)) + 1;

		// Because of endOfStream, the sequence must close the range: "char c[];" matches, but
		// "char c[4];" and a member followed by other tokens do not.
		if (FLEXIBLE_ARRAY_MEMBER_PATTERN.matchesAnywhere(allTokens.subList(startIndex, endIndex))) {
			// The name is the token just before the first '['; for "char c[];" that is "c".
			String arrayIdentifier = entityTokens
					.get(TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.LBRACK) - 1).getText();
			createFinding("Flexible array member `" + arrayIdentifier + "` shall not be used", entity.getStartLine());
		}
	}

}
