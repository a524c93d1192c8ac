package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/** A strategy that compares any region with its match. */
public interface IRegionRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MatchRegion> {

	/** Returns whether the changes between the region and its match are refactorings only. */
	boolean containsRefactoringsOnly(MatchRegion newRegion);
}
