package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * <ccc>
 * <p>
 * <b>Description</b>
 * <ul>
 * <li>
 * In functions with non void return type, every exit path must return a value. 
 * </li>
 * </ul>
 * 
 * <p>
 * <b>Exception</b>
 * <ul>
 * <li>
 * If a function with non void return type declares a modifier virtual, or if it is part of a function
 * declaration, it is not wrong not to return a value in every exit path.
 * </li>
 * </ul>
 * 
 * </ccc>
 */
@ACheck(name = "Non-void function should return a value", description = "Non-void functions should return a value",
	groupName = "Bad practice", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.CPP,
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "17.4", ruleset = ERuleset.MISRA)
public class AllExitPathsReturnValueCheck extends UnfilteredEntityCheckBase {

	private static final Set<String> SUBTYPES_TO_SKIP = CollectionUtils.asHashSet("constructor", 
			"constructor declaration", "destructor", "destructor declaration", "method declaration", 
			"function declaration", "operator declaration");

	@Override
	protected String getXPathSelectionString() {
		// Every METHOD entity is a candidate; the overridden select in UnfilteredEntityCheckBase
		// makes this run on the unfiltered tree.
		return "//" + EShallowEntityType.METHOD;
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Declarations, virtual functions, constructors, destructors and the subtypes in
		// SUBTYPES_TO_SKIP are exempt, so they leave before the return type is looked at.
		if (LanguageFeatureParser.CPP.isFunctionDeclaration(entity) ||
				LanguageFeatureParser.CPP.isVirtual(entity) || SUBTYPES_TO_SKIP.contains(entity.getSubtype())) {
			return;
		}

		if (!LanguageFeatureParser.CPP.hasVoidReturnType(entity)) {

			// "descendant" also collects returns in nested blocks. The check only asks whether
			// some return exists and whether each one carries a value, not whether every path
			// reaches one.
			String returnXPathExpression = "descendant::" + EShallowEntityType.STATEMENT
					+ "[name-matches('return')]";
			List<ShallowEntity> returnStatements = select(entity, returnXPathExpression);

			// missing return statement at all
			if (CollectionUtils.isNullOrEmpty(returnStatements)) {
				createFindingForEntity(entity, entity);
				createFindingOnFirstLine("Non-void function `" + entity.getName() + "` should return a value",
						entity);
				return;
			}

			for (ShallowEntity returnStatement : returnStatements) {
				checkReturnStatement(returnStatement, entity);
			}
		}
	}

	/** Creates a finding for the given @param findingsEntity */
	private void createFindingForEntity(ShallowEntity functionEntity, ShallowEntity findingsEntity) throws CheckException {
		createFindingOnFirstLine("Non-void function `" + functionEntity.getName()
				+ "` should return a value", findingsEntity);
	}

	/**
	 * Checks the given @param returnStatement and creates a finding for the @param functionEntity
	 * if return statement has no argument
	 */
	private void checkReturnStatement(ShallowEntity returnStatement, ShallowEntity functionEntity) throws CheckException {
		UnmodifiableList<IToken> returnStartTokens = returnStatement.ownStartTokens();
		
		// The size guard keeps get(1) in range. "return;" gives [return, ;], so it is flagged;
		// "return 0;" gives [return, 0, ;] and passes.
		if (returnStartTokens.size() < 2 ||
				returnStartTokens.get(1).getType() == ETokenType.SEMICOLON) {
			createFindingForEntity(functionEntity, returnStatement);
		}
	}

}
