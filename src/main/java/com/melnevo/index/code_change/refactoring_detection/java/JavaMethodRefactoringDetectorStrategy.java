/*
 * Java variant of the C-like method refactoring detector. It passes Java as the language to the
 * base class and reports FINAL as the only ignored token type.
 */
package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Detector strategy for detecting refactoring operations within methods or method regions.
 */
public class JavaMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	public JavaMethodRefactoringDetectorStrategy() {
		super(ELanguage.JAVA);
	}

	@Override
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		return EnumSet.of(ETokenType.FINAL);
	}
}
