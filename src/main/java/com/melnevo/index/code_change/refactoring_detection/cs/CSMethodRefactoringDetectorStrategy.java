package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Detector strategy for detecting refactoring operations within methods or method regions.
 */
public class CSMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/**
	 * Everything except the scanner language comes from the shared C-like base class, which is
	 * given C# here.
	 */
	public CSMethodRefactoringDetectorStrategy() {
		super(ELanguage.CS);
	}
}
