/*
 * Runs several formatting checks on the added or changed files of a content delta and stores their
 * findings in the "formatting" partition. process() builds a shallow-parsable token scope and
 * passes it through the multiple-statements-per-line, line-length and invalid-character analyzers,
 * each result becoming the next input. A deep copy of that result is narrowed to C++, C#, Java and
 * JavaScript and checked for single declarations. A joiner then combines the copy with the
 * uncloned scope before findings are synchronized. The line-length threshold comes from the
 * required line-length parameter.
 */
package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.analysis.LineLengthAnalyzer;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.sourcecode.analysis.SourceCodeSearchFindingAnalyzer;
import org.solmerio.engine.sourcecode.analysis.clike.ClikeSingleDeclarationAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.ShallowParsedMultipleStatementsPerLineAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParsableResourceSelector;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.clone.DeepCloneException;

/** Solmerio processor to perform misc formatting checks */
@ASolmeRioProcessor(description = "Peforms misc formatting checks")
public class FormattingFindingsSynchronizer extends FindingsSynchronizerBase {
	/**
	 * The line-length and invalid-character analyzers write their findings under this key, and the
	 * synchronizer reads from it.
	 */
	private static final String FINDINGS_KEY = "findings";
	/**
	 * Partition of the findings index that these findings are written to.
	 */
	private static final String FINDINGS_INDEX_PARTITION = "formatting";

	/**
	 * Group name given to invalid-character findings.
	 */
	public static final String FINDING_GROUP_NAME = "Invalid characters";

	/** Threshold for maximum line length */
	private int maxLength = -1;

	/** Ignore trailing whitespace when detecting long lines */
	private boolean ignoreTrailingWhitespace = false;

	/** Sets values for line length settings */
	@ASolmeRioParameter(name = "line-length", minOccurrences = 1, maxOccurrences = 1)
	public void setLineLengthSettings(
			@ASolmeRioAttribute(name = "max-length") int maxLength,
			@ASolmeRioAttribute(name = "ignore-trailing-space") boolean ignoreTrailingWhitespace) {
		// Replaces the default of -1; the parameter must occur exactly once.
		this.maxLength = maxLength;
		this.ignoreTrailingWhitespace = ignoreTrailingWhitespace;
	}

	@Override
	public Object process() throws SolmeRioException {
		// Order matters: each analyzer's output is the next one's input.
		ITokenResource scope = checkForMultipleStatementsPerLine(getScope());
		scope = checkLineLength(scope);
		scope = checkForInvalidCharacters(scope);
		try {
			// Only the copy passes through the language filter and the single-declaration check;
			// scope keeps every selected language.
			ITokenResource clonedScope = checkForSingleDeclarations(scope.deepClone());
			TokenResourceSelector joiner = new TokenResourceSelector();
			joiner.init(getProcessorInfo());
			// Empty roots are allowed, since the language-filtered copy can hold no resources.
			joiner.allowEmpty = true;
			joiner.addRoot(scope);
			joiner.addRoot(clonedScope);
			// The combined scope carries both the uncloned results and the single-declaration
			// results into synchronization.
			ITokenResource resultScope = (ITokenResource) joiner.process();
			synchronizeFindings(resultScope, FINDINGS_KEY, FINDINGS_INDEX_PARTITION);

			return null;
		} catch (DeepCloneException e) {
			// A failed deep clone surfaces as a processor exception.
			throw new SolmeRioException(e);
		}
	}

	/** Starts the {@link ClikeSingleDeclarationAnalyzer} */
	private ITokenResource checkForSingleDeclarations(ITextResource scope) throws SolmeRioException {
		TokenResourceSelector tokenResourceSelector = new TokenResourceSelector();
		tokenResourceSelector.init(getProcessorInfo());
		tokenResourceSelector.addRoot(scope);
		// Only these four languages reach the single-declaration analyzer.
		tokenResourceSelector.addIncludedLanguage(ELanguage.CPP);
		tokenResourceSelector.addIncludedLanguage(ELanguage.CS);
		tokenResourceSelector.addIncludedLanguage(ELanguage.JAVA);
		tokenResourceSelector.addIncludedLanguage(ELanguage.JAVASCRIPT);
		tokenResourceSelector.allowEmpty = true;

		ClikeSingleDeclarationAnalyzer singleDeclarationAnalyzer = new ClikeSingleDeclarationAnalyzer();
		singleDeclarationAnalyzer.init(getProcessorInfo());
		singleDeclarationAnalyzer.setRoot(tokenResourceSelector.process());
		return (ITokenResource) singleDeclarationAnalyzer.process();
	}

	/** Starts the {@link SourceCodeSearchFindingAnalyzer} */
	private ITokenResource checkForInvalidCharacters(ITokenResource scope) throws SolmeRioException {
		SourceCodeSearchFindingAnalyzer sourceCodeSearchFindingAnalyzer = new SourceCodeSearchFindingAnalyzer();
		sourceCodeSearchFindingAnalyzer.init(getProcessorInfo());
		// The negated class [^ -~] matches any character outside printable ASCII, from space to
		// tilde. An identifier such as "größe" is reported, while "size_2" is not.
		sourceCodeSearchFindingAnalyzer.patternList = new PatternList("(?i).*[^ -~].*");
		sourceCodeSearchFindingAnalyzer.setRoot(scope);
		// Only identifier tokens are searched.
		sourceCodeSearchFindingAnalyzer.addTokenType(ETokenType.IDENTIFIER);
		sourceCodeSearchFindingAnalyzer.writeKey = FINDINGS_KEY;
		sourceCodeSearchFindingAnalyzer.findingCategoryName = "Naming";
		sourceCodeSearchFindingAnalyzer.findingGroupName = FINDING_GROUP_NAME;
		sourceCodeSearchFindingAnalyzer.messagePrefix = "Identifier contains invalid characters:";

		return (ITokenResource) sourceCodeSearchFindingAnalyzer.process();
	}

	/** Calls the {@link LineLengthAnalyzer} with our previously set parameters */
	private ITokenResource checkLineLength(ITokenResource scope) throws SolmeRioException {
		LineLengthAnalyzer lineLengthAnalyzer = new LineLengthAnalyzer();
		lineLengthAnalyzer.init(getProcessorInfo());
		lineLengthAnalyzer.setRoot(scope);
		// maxLength is the threshold; findings are red and written under FINDINGS_KEY.
		lineLengthAnalyzer.setFindingThreshold(maxLength, FINDINGS_KEY, ETrafficLightColor.RED,
				"Violation of %n threshold of %t: %v");
		lineLengthAnalyzer.ignoreTrailingSpace = ignoreTrailingWhitespace;
		// The bracket matches a literal "@", so lines with "@SolmeRio" are left out of the length
		// check.
		lineLengthAnalyzer.ignoredLinesPatterns = new PatternList("[@]SolmeRio");
		return (ITokenResource) lineLengthAnalyzer.process();
	}

	/** Calls the {@link ShallowParsedMultipleStatementsPerLineAnalyzer} */
	private ITokenResource checkForMultipleStatementsPerLine(ITokenResource scope) throws SolmeRioException {
		ShallowParsedMultipleStatementsPerLineAnalyzer multipleStatementsPerLineAnalyzer = new ShallowParsedMultipleStatementsPerLineAnalyzer();
		multipleStatementsPerLineAnalyzer.setRoot(scope);
		multipleStatementsPerLineAnalyzer.init(getProcessorInfo());
		return (ITokenResource) multipleStatementsPerLineAnalyzer.process();
	}

	/** Creates a token resource scope suitable for use by the downstream processors */
	private ITokenResource getScope() throws StorageException, SolmeRioException {
		ShallowParsableResourceSelector selector = new ShallowParsableResourceSelector();
		selector.init(getProcessorInfo());

		// Covers only added or changed content, so unchanged files are not analyzed again.
		ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex,
				contentDelta.getAddedOrChangedKeysAsStrings(), false);
		// The selector keeps only shallow-parsable resources, and an empty result is allowed.
		selector.addRoot(scope);
		selector.allowEmpty = true;
		return (ITokenResource) selector.process();
	}
}
