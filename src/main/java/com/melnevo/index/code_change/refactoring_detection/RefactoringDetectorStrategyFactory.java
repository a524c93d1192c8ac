/*
 * Picks a refactoring detector strategy for a language and wires it up. ABAP, C# and Java each get
 * a dedicated method strategy; every other language gets the similarity-based one. Each call
 * builds a new strategy, and rename-aware strategies receive the caller's rename detector and
 * logger.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.cs.CSMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.java.JavaMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.other.SimilarityBasedRefactoringDetectorStrategy;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Factory class for the {@link IRefactoringDetectorStrategy}. */
public class RefactoringDetectorStrategyFactory {

	/**
	 * Returns the correct {@link IRefactoringDetectorStrategy} for the specified
	 * <b>language</b>.
	 */
	public static IRefactoringDetectorStrategy<? extends MatchRegion> createRefactoringDetectorStrategy(
			ELanguage language, RenameDetector renameDetector, ISolmeRioLogger logger) {

		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy;
		switch (language) {
		case ABAP:
			refactoringDetectorStrategy = new AbapMethodRefactoringDetectorStrategy();
			break;
		case CS:
			refactoringDetectorStrategy = new CSMethodRefactoringDetectorStrategy();
			break;
		case JAVA:
			refactoringDetectorStrategy = new JavaMethodRefactoringDetectorStrategy();
			break;
		// Any language without its own case falls back here, so this method never returns null.
		default:
			refactoringDetectorStrategy = new SimilarityBasedRefactoringDetectorStrategy();
			break;
		}

		// Only strategies that implement IRenameRefactoringDetection get the rename detector and
		// logger. Any other strategy is returned without them.
		if (refactoringDetectorStrategy instanceof IRenameRefactoringDetection) {
			((IRenameRefactoringDetection) refactoringDetectorStrategy).setRenameDetector(renameDetector);
			((IRenameRefactoringDetection) refactoringDetectorStrategy).setLogger(logger);
		}

		return refactoringDetectorStrategy;
	}
}
