package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Detector for (simple) changes in methods that are originally refactorings. */
public abstract class MethodRefactoringDetectorStrategyBase
		implements IRenameRefactoringDetection, IMethodRefactoringDetectorStrategy {

	/** The language of the analyzed methods. */
	protected ELanguage language;

	/** The rename detector, that this refactoring detector can use. */
	protected RenameDetector renameDetector;

	/**
	 * The type resolution for the old (previous) file version, representing the
	 * current file version for previous analyses.
	 */
	protected ITypeResolution oldTypeResolution;

	/**
	 * The type resolution for the new file version, that this detector analyzes for
	 * refactorings.
	 */
	protected ITypeResolution newTypeResolution;

	/**
	 * Signals whether the detector already detected an essential change, i.e., a
	 * change that is no refactoring.
	 */
	private boolean essentiallyChanged = false;

	/** SolmeRio logger */
	private ISolmeRioLogger logger;

	/** Creates a new {@link MethodRefactoringDetectorStrategyBase}. */
	public MethodRefactoringDetectorStrategyBase(ELanguage language) {
		this.language = language;
	}

	@Override
	public void setRenameDetector(RenameDetector renameDetector) {
		this.renameDetector = renameDetector;
	}

	@Override
	public void setLogger(ISolmeRioLogger logger) {
		this.logger = logger;
	}

	@Override
	public boolean containsRefactoringsOnly(MethodMatchRegion newMethod) {
		// Clears rename state left from the previous method. It must run before the parameter
		// renames are seeded below, or those rules would be wiped.
		renameDetector.reset();
		// The match of a method region is assumed to be a MethodMatchRegion. A null match fails
		// the assertion on the next line.
		MethodMatchRegion oldMethod = (MethodMatchRegion) newMethod.getMatch();
		CCSMAssert.isNotNull(oldMethod);
		CCSMAssert.isNotNull(oldMethod.getContent());
		CCSMAssert.isNotNull(newMethod.getContent());

		ShallowEntity oldEntity = oldMethod.getContent().getEntity();
		ShallowEntity newEntity = newMethod.getContent().getEntity();

		// Checked before either type tracker is created. Both resolutions below depend on a
		// tracker for this language.
		CCSMAssert.isTrue(TypeTrackerFactory.supportsLanguage(language),
				"Type tracker needs to be implemented for " + language
						+ " in order to use MethodRefactoringDetectorBase!");

		// Each version is resolved on its own and pre-seeded with its parameters. This lets
		// parameter names used in the body map to a TypedVariable. areStatementsEqual later looks
		// these resolutions up per entity.
		oldTypeResolution = TypeTrackerFactory.createTypeTracker(language).createTypeResolution(Arrays.asList(oldEntity),
				logger, scopedTypeLookupOfParameters(oldMethod));
		newTypeResolution = TypeTrackerFactory.createTypeTracker(language).createTypeResolution(Arrays.asList(newEntity),
				logger, scopedTypeLookupOfParameters(newMethod));

		// Parameter rules are seeded before the body is compared, so body uses of a renamed
		// parameter are accepted.
		initializeVariableRenamesWithParameters(oldMethod, newMethod);

		return entitiesEqual(oldEntity, newEntity);
	}

	/**
	 * Returns a {@link ScopedTypeLookup}, that only contains variables for
	 * parameters of the specified method.
	 */
	private static ScopedTypeLookup scopedTypeLookupOfParameters(MethodMatchRegion method) {
		ScopedTypeLookup variableLookup = new ScopedTypeLookup();
		for (TypedVariable parameter : method.getParameters()) {
			variableLookup.putTypeInfo(parameter.getVariableName(), parameter);
		}
		return variableLookup;
	}

	/**
	 * Adds renaming rules for parameters that are declared at the same position in
	 * the parameter lists of the method parameters.
	 * 
	 * @param oldMethod  The previous version of this method.
	 * @param newMethod  The current version of this analyzed method.
	 */
	private void initializeVariableRenamesWithParameters(MethodMatchRegion oldMethod, MethodMatchRegion newMethod) {
		// Only positions present in both lists are paired. For example, old (a, b, c) and new (x,
		// y) seed only a to x and b to y; c gets no rule.
		int minSize = Math.min(oldMethod.getParameters().size(), newMethod.getParameters().size());

		for (int i = 0; i < minSize; i++) {
			// The boolean result is discarded. The call is made for the renaming rule it records
			// in the rename detector.
			renameDetector.isValidVariableRenaming(oldMethod.getParameters().get(i), newMethod.getParameters().get(i));
		}
	}

	/**
	 * Checks whether the two specified (structural) entities are equal with respect
	 * to Refactorings and their own begin and end tokens (i.e. the scope tokens).
	 * The entities do not need to be sorted with respect to their begin/end tokens
	 * being put before their children, but this helps to find changes quicker.
	 * <p>
	 * Note if (for some reason) the order of begin and his children is different,
	 * then this may be a false-negative (see {@link #renameDetector}).
	 * 
	 * @param oldEntity The first entity.
	 * @param newEntity The second entity.
	 * @return <code>true</code> if the two entities are equal, otherwise
	 *         <code>false</code>.
	 */
	@SuppressWarnings("unchecked")
	protected boolean entitiesEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		// Every return path below calls exitScope before returning, so scopes stay balanced across
		// the recursion.
		renameDetector.enterScope();
		// Recursion happens only when both sides have children. If only one side has children,
		// both fall through to a flat comparison of all included tokens.
		if (oldEntity.hasChildren() && newEntity.hasChildren()) {
			List<ShallowEntity> oldChildren = oldEntity.getChildren();
			List<ShallowEntity> newChildren = newEntity.getChildren();

			// The header and footer tokens are compared before the children. A changed header
			// fails fast, and any rule it records is in place before the children are diffed.
			if (!areOwnStartAndEndTokensEqual(oldEntity, newEntity)) {
				renameDetector.exitScope();
				return false;
			}

			// entitiesEqual is the equality predicate, so every child pair the diff tries is
			// compared recursively, each in its own scope.
			Diff.Delta<ShallowEntity> delta = Diff.computeDelta(oldChildren, newChildren, this::entitiesEqual);
			// An empty delta means every old child was paired with an equal new child.
			if (delta.getSize() == 0) {
				renameDetector.exitScope();
				return true;
			}

			boolean result = childrenDeltaContainsRefactoringsOnly(delta);
			renameDetector.exitScope();
			return result;
		}

		boolean result = areStatementsEqual(oldEntity, oldEntity.includedTokens(), newEntity,
				newEntity.includedTokens());
		renameDetector.exitScope();
		return result;
	}

	/**
	 * Checks whether the two specified (structural) entities have equal own start
	 * and end tokens, with respect to refactorings.
	 * 
	 * @param oldEntity The first entity.
	 * @param newEntity The second entity.
	 * @return <code>true</code> if the two entities have equal own start and end
	 *         tokens and <code>false</code> otherwise.
	 */
	protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		return areStatementsEqual(oldEntity, oldEntity.ownStartTokens(), newEntity, newEntity.ownStartTokens())
				&& areStatementsEqual(oldEntity, oldEntity.ownEndTokens(), newEntity, newEntity.ownEndTokens());
	}

	/**
	 * Returns true, if the delta (i.e. the changes) between the previous and the
	 * current entity contains only refactorings. Equal structural entities were
	 * removed already.
	 * 
	 * @param delta Changes between the array of old entities and the array of new
	 *              entities.
	 * @return <code>true</code> if the delta contains only refactorings,
	 *         <code>false</code> otherwise.
	 */
	protected abstract boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta);

	/**
	 * Checks whether the two specified statements are equal with respect to
	 * refactorings.
	 * 
	 * @param oldEntity  The original entity that contains the list of old tokens.
	 * @param oldTokens  The list of old tokens.
	 * @param newEntity  The current entity that contains the list of current tokens.
	 * @param newTokens  The list of new tokens.
	 * @return <code>true</code> if the statements are equal, otherwise
	 *         <code>false</code>.
	 */
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {
		ParallelTokenListIterator parallelTokenListIterator = new ParallelTokenListIterator(oldTokens,
				oldTypeResolution.getTypeLookup(oldEntity), newTokens, newTypeResolution.getTypeLookup(newEntity));

		// This is reset per token list. The rename checks below only OR into it, so once set it
		// stays set for the rest of this comparison.
		essentiallyChanged = false;
		// The loop ends at the end of a stream, at a plain mismatch, or at a flagged change.
		while (!foundEssentialChange(parallelTokenListIterator)) {
			parallelTokenListIterator.next();
		}
		// The result is true only if both streams are exhausted when the loop stops. Tokens left
		// in either stream count as a change.
		return parallelTokenListIterator.bothEndsReached();
	}

	/**
	 * Returns <code>true</code> if the two token sequences (whose position is
	 * represented by the iterator) differ in their essential content (ignoring
	 * tokens specified in ignoredTokenTypes).
	 */
	private boolean foundEssentialChange(ParallelTokenListIterator parallelTokenListIterator) {
		// False means a stream ran out or a non-renameable token differed. Either way the
		// comparison stops here.
		if (!parallelTokenListIterator.proceedToNext(getRenameableTokenTypes(), getIgnoredTokenTypes())) {
			return true;
		}
		// Variables are checked before plain equality, so an unchanged variable name is still
		// checked against the recorded rules. Method and class rules are only tried for tokens
		// that differ.
		if (isSureAboutRenamedVariable(parallelTokenListIterator)) {
			return essentiallyChanged;
		}
		if (parallelTokenListIterator.tokenNameAndTypesEqual()) {
			return essentiallyChanged;
		}
		if (isSureAboutRenamedMethod(parallelTokenListIterator)) {
			return essentiallyChanged;
		}
		if (isSureAboutRenamedClass(parallelTokenListIterator)) {
			return essentiallyChanged;
		}

		// The tokens differ and no variable, method or class rule explains it.
		essentiallyChanged = true;
		return essentiallyChanged;
	}

	/** Contains all token types that can be renamed in the current language. */
	protected EnumSet<ETokenType> getRenameableTokenTypes() {
		return EnumSet.of(ETokenType.IDENTIFIER);
	}

	/** Contains all token types that are treated as ignored in the current language. */
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		return EnumSet.noneOf(ETokenType.class);
	}

	/**
	 * Checks, if type info was gathered for both tokens specified by the
	 * {@link ParallelTokenListIterator}. If yes, then the {@link #renameDetector} is used
	 * to find out, whether there is effectively a change between them not caused by
	 * a valid rename.
	 *
	 * @param parallelTokenListIterator The initialized {@link ParallelTokenListIterator}.
	 * @return <code>true</code> if type infos were gathered for both tokens
	 *         specified by info, otherwise <code>false</code>.
	 */
	protected boolean isSureAboutRenamedVariable(ParallelTokenListIterator parallelTokenListIterator) {
		return isSureAboutRenamedVariable(parallelTokenListIterator, parallelTokenListIterator.getOldTokenText(),
				parallelTokenListIterator.getNewTokenText());
	}

	/**
	 * Checks, if type info was gathered for both tokens specified by the
	 * {@link ParallelTokenListIterator}. If yes, then the {@link #renameDetector} is used
	 * to find out, whether there is effectively a change between them not caused by
	 * a valid rename.
	 *
	 * @param parallelTokenListIterator The initialized {@link ParallelTokenListIterator}.
	 * @return <code>true</code> if type infos were gathered for both tokens
	 *         specified by info, otherwise <code>false</code>.
	 */
	protected boolean isSureAboutRenamedVariable(ParallelTokenListIterator parallelTokenListIterator,
			String oldVariableName, String newVariableName) {
		TypedVariable oldVariable = parallelTokenListIterator.getOldTypeInfo(oldVariableName);
		TypedVariable newVariable = parallelTokenListIterator.getNewTypeInfo(newVariableName);
		if (oldVariable != null && newVariable != null) {
			// OR-assignment, so a change found earlier in the same token list is never cleared.
			essentiallyChanged |= !renameDetector.isValidVariableRenaming(oldVariable, newVariable);
			return true;
		}
		return false;
	}

	/**
	 * Checks, if there is a method invocation in both files at the current position
	 * of the specified {@link ParallelTokenListIterator} object.
	 *
	 * @param parallelTokenListIterator The initialized {@link ParallelTokenListIterator}.
	 * @return <code>true</code> if there is a method invocation in both files,
	 *         otherwise <code>false</code>.
	 */
	protected boolean isSureAboutRenamedMethod(ParallelTokenListIterator parallelTokenListIterator) {
		if (isMethodInvocation(parallelTokenListIterator)) {
			return isSureAboutRenamedMethod(parallelTokenListIterator, parallelTokenListIterator.getOldTokenText(),
					parallelTokenListIterator.getNewTokenText());
		}
		return false;
	}

	/**
	 * Uses the {@link #renameDetector} to find out whether there is effectively a
	 * change between the specified methods not caused by a valid rename.
	 *
	 * @param parallelTokenListIterator The initialized {@link ParallelTokenListIterator}.
	 * @return <code>true</code> if the renaming was proceeded; Otherwise
	 *         <code>false</code>.
	 */
	protected boolean isSureAboutRenamedMethod(ParallelTokenListIterator parallelTokenListIterator,
			String oldMethodName, String newMethodName) {
		// Without a rule for the old name this returns false, so the class rename check still gets
		// a chance.
		if (renameDetector.existsMethodRenamingRuleFor(oldMethodName)) {
			essentiallyChanged |= !renameDetector.isValidMethodRenaming(oldMethodName, newMethodName);
			return true;
		}
		return false;
	}

	/**
	 * Checks, if both methods (specified by the {@link ParallelTokenListIterator})
	 * are method invocations.
	 * 
	 * @param parallelTokenListIterator The initialized {@link ParallelTokenListIterator}.
	 * @return <code>true</code> if both methods (specified by the
	 *         {@link ParallelTokenListIterator}) are method invocations,
	 *         otherwise <code>false</code>.
	 */
	protected abstract boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator);

	/**
	 * Uses the {@link #renameDetector} to find out whether there is effectively a
	 * change between the specified classes not caused by a valid rename.
	 * 
	 * @param parallelTokenListIterator The initialized {@link ParallelTokenListIterator}.
	 * @return <code>true</code> if the specified classes could be a rename.
	 */
	protected boolean isSureAboutRenamedClass(ParallelTokenListIterator parallelTokenListIterator) {
		String oldClassName = parallelTokenListIterator.getOldTokenText();
		// The old token text is used as the class name whatever the token actually denotes. Only
		// an existing rule makes it count.
		if (renameDetector.existsClassRenamingRuleFor(oldClassName)) {
			essentiallyChanged |= !renameDetector.isValidClassRenaming(oldClassName,
					parallelTokenListIterator.getNewTokenText());
			return true;
		}
		return false;
	}
}
