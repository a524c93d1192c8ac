package com.melnevo.index.code_change.refactoring_detection.abap;

import com.melnevo.index.code_change.refactoring_detection.MethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.algo.Diff;

/**
 * Detector strategy for refactorings within ABAP methods. A method invocation is a method name directly followed by an
 * opening parenthesis (<code>obj-&gt;method( ... )</code>). Child entities that were added or removed are an
 * essential change.
 */
public class AbapMethodRefactoringDetectorStrategy extends MethodRefactoringDetectorStrategyBase {

	/** Constructor. */
	public AbapMethodRefactoringDetectorStrategy() {
		super(ELanguage.ABAP);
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
