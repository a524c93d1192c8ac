/*
 * Runs several formatting checks on the shallow-parsable resources among added or changed content
 * and synchronizes their findings into the "formatting" partition. process chains three analyzers,
 * so each one's output tree is the next one's input: multiple statements per line, line length and
 * non-ASCII identifiers. The single-declaration check then runs on a deep clone, and both trees
 * are joined before synchronizing. The line-length settings come from the line-length parameter,
 * which the annotation requires exactly once.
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

/**
 * Synchronizes several formatting checks to the finding index.
 */
@ASolmeRioProcessor(description = "Performs misc formatting checks")
public class FormattingFindingsSynchronizer extends FindingsSynchronizerBase {

	/**
	 * Every analyzer writes its findings under this key, and the synchronizer reads them back from
	 * it.
	 */
	private static final String FINDINGS_KEY = "findings";

	private static final String FINDINGS_INDEX_PARTITION = "formatting";

	/** Findings group name. */
	public static final String FINDING_GROUP_NAME = "Invalid characters";

	/** The maximum line length */
	private int maxLength = -1;

	/** Flag for ignoring whitespaces at the end of the line when calculating the line length. */
	private boolean ignoreTrailingWhitespace = false;

	/** Set line length settings. */
	@ASolmeRioParameter(name = "line-length", minOccurrences = 1, maxOccurrences = 1)
	public void setLineLengthSettings(@ASolmeRioAttribute(name = "max-length") int maxLength,
			@ASolmeRioAttribute(name = "ignore-trailing-space") boolean ignoreTrailingWhitespace) {
		// checkLineLength uses these values, and until this setter runs maxLength stays -1.
		this.maxLength = maxLength;
		this.ignoreTrailingWhitespace = ignoreTrailingWhitespace;
	}

	@Override
	public Object process() throws SolmeRioException {
		// Order matters here: each analyzer gets the tree returned by the one before it.
		ITokenResource scope = checkForMultipleStatementsPerLine(getScope());
		scope = checkLineLength(scope);
		scope = checkForInvalidCharacters(scope);

		try {
			// checkForSingleDeclarations narrows its input to C-like languages, so it gets a deep
			// clone while scope keeps the earlier findings for every language.
			ITokenResource clonedScope = checkForSingleDeclarations(scope.deepClone());

			// The joiner combines the original tree and the clone's analyzed tree into one root,
			// so findings from both are synchronized in a single pass.
			TokenResourceSelector joiner = new TokenResourceSelector();
			joiner.init(getProcessorInfo());
			joiner.allowEmpty = true;
			joiner.addRoot(scope);
			joiner.addRoot(clonedScope);

			ITokenResource resultScope = joiner.process();
			// The resource-based overload reads findings under FINDINGS_KEY and applies the
			// content delta of this processor.
			synchronizeFindings(resultScope, FINDINGS_KEY, FINDINGS_INDEX_PARTITION);
		} catch (DeepCloneException e) {
			// A clone failure surfaces as a SolmeRioException.
			throw new SolmeRioException(e);
		}

		// Nothing is handed to later processors.
		return null;
	}

	/** Checks for multiple declarations in one statement in C-like languages. */
	private ITokenResource checkForSingleDeclarations(ITextResource scope) throws SolmeRioException {
		// The tree is restricted to C++, C#, Java and JavaScript before the single-declaration
		// analyzer sees it.
		TokenResourceSelector tokenResourceSelector = new TokenResourceSelector();
		tokenResourceSelector.init(getProcessorInfo());
		tokenResourceSelector.addRoot(scope);
		tokenResourceSelector.addIncludedLanguage(ELanguage.CPP);
		tokenResourceSelector.addIncludedLanguage(ELanguage.CS);
		tokenResourceSelector.addIncludedLanguage(ELanguage.JAVA);
		tokenResourceSelector.addIncludedLanguage(ELanguage.JAVASCRIPT);
		tokenResourceSelector.allowEmpty = true;

		ClikeSingleDeclarationAnalyzer singleDeclarationAnalyzer = new ClikeSingleDeclarationAnalyzer();
		singleDeclarationAnalyzer.init(getProcessorInfo());
		singleDeclarationAnalyzer.setRoot(tokenResourceSelector.process());

		// The analyzer's output is the clone's tree, which process later joins with the original.
		return singleDeclarationAnalyzer.process();
	}

	/** Checks for invalid (non-ascii) identifiers. */
	private ITokenResource checkForInvalidCharacters(ITokenResource scope) throws SolmeRioException {
		SourceCodeSearchFindingAnalyzer sourceCodeSearchFindingAnalyzer = new SourceCodeSearchFindingAnalyzer();
		sourceCodeSearchFindingAnalyzer.init(getProcessorInfo());
		// The pattern matches any identifier that contains a character outside the range from
		// space to tilde. For example, one containing "ö" matches, while "size_2" does not.
		sourceCodeSearchFindingAnalyzer.patternList = new PatternList("(?i).*[^ -~].*");
		sourceCodeSearchFindingAnalyzer.setRoot(scope);
		// Only identifier tokens are searched, so string literals and comments are not checked.
		sourceCodeSearchFindingAnalyzer.addTokenType(ETokenType.IDENTIFIER);
		sourceCodeSearchFindingAnalyzer.writeKey = FINDINGS_KEY;
		sourceCodeSearchFindingAnalyzer.findingCategoryName = "Naming";
		sourceCodeSearchFindingAnalyzer.findingGroupName = FINDING_GROUP_NAME;
		sourceCodeSearchFindingAnalyzer.messagePrefix = "Identifier contains invalid characters:";

		return sourceCodeSearchFindingAnalyzer.process();
	}

	/** Checks line length. */
	private ITokenResource checkLineLength(ITokenResource scope) throws SolmeRioException {
		LineLengthAnalyzer lineLengthAnalyzer = new LineLengthAnalyzer();
		lineLengthAnalyzer.init(getProcessorInfo());
		lineLengthAnalyzer.setRoot(scope);
		// Lines longer than maxLength get a red finding under the shared key. The message
		// template's placeholders are filled in by the analyzer.
		lineLengthAnalyzer.setFindingThreshold(maxLength, FINDINGS_KEY, ETrafficLightColor.RED,
				"Violation of %n threshold of %t: %v");
		// With ignoreTrailingWhitespace set, spaces at the end of a line do not count toward its
		// length.
		lineLengthAnalyzer.ignoreTrailingSpace = ignoreTrailingWhitespace;
		// Lines containing "@SolmeRio" are excluded from the length check.
		lineLengthAnalyzer.ignoredLinesPatterns = new PatternList("[@]SolmeRio");

		return lineLengthAnalyzer.process();
	}

	/** Checks for multiple statements per line. */
	private ITokenResource checkForMultipleStatementsPerLine(ITokenResource scope) throws SolmeRioException {
		ShallowParsedMultipleStatementsPerLineAnalyzer multipleStatementsPerLineAnalyzer = new ShallowParsedMultipleStatementsPerLineAnalyzer();
		multipleStatementsPerLineAnalyzer.setRoot(scope);
		multipleStatementsPerLineAnalyzer.init(getProcessorInfo());

		return multipleStatementsPerLineAnalyzer.process();
	}

	/** Returns the shallow-parsable resources among the added or changed elements. */
	private ITokenResource getScope() throws StorageException, SolmeRioException {
		// Only shallow-parsable resources are kept from the delta scope, which feeds the
		// statements-per-line analyzer first.
		ShallowParsableResourceSelector selector = new ShallowParsableResourceSelector();
		selector.init(getProcessorInfo());
		// The scope covers only added or changed keys, so unchanged files are not re-analyzed.
		ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex,
				contentDelta.getAddedOrChangedKeysAsStrings(), false);
		selector.addRoot(scope);
		// An empty selection is allowed, because a delta may contain no shallow-parsable files.
		selector.allowEmpty = true;
		return selector.process();
	}
}
