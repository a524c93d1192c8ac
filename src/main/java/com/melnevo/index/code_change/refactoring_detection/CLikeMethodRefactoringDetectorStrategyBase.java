package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.algo.Diff;

/**
 * Base class of the method refactoring detectors of C-like languages. A method invocation is an identifier followed by
 * an opening parenthesis. Child entities that were added or removed are an essential change.
 */
public abstract class CLikeMethodRefactoringDetectorStrategyBase extends MethodRefactoringDetectorStrategyBase {

	/** Constructor. */
	public CLikeMethodRefactoringDetectorStrategyBase(ELanguage language) {
		super(language);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator) {
		return parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}
}
