package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

/** A strategy that compares a method region with its match (the method's previous version). */
public interface IMethodRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MethodMatchRegion> {

	/** Returns whether the changes between the method and its match are refactorings only. */
	boolean containsRefactoringsOnly(MethodMatchRegion newMethod);
}
