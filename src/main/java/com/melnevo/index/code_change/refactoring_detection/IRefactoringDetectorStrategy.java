package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/**
 * A strategy that decides whether the changes between a region and its match are refactorings only. The type of the
 * regions it compares is given by the sub-interfaces {@link IMethodRefactoringDetectorStrategy} and
 * {@link IRegionRefactoringDetectorStrategy}.
 */
public interface IRefactoringDetectorStrategy<T extends MatchRegion> {
	// the compare method is declared by the sub-interfaces
}
