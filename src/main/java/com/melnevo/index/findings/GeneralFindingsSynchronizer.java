package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.analysis.MissingCodeAnalyzer;
import org.solmerio.engine.sourcecode.analysis.clike.EmptyBlocksAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParsableResourceSelector;
import org.solmerio.engine.text.comments.analysis.CommentClassificationSupportedLanguagesFilter;
import org.solmerio.engine.text.comments.analysis.finding.CommentedOutCodeAnalysis;

/** Runs the default findings analyzers and synchronizes the results */
@ASolmeRioProcessor(description = "Checks for commented out code, empty blocks and missing code.")
public class GeneralFindingsSynchronizer extends FindingsSynchronizerBase {

	/**
	 * If this is set to true, empty methods (which are technically empty blocks as
	 * well) are allowed. Default is false.
	 */
	@ASolmeRioFieldParameter(parameter = "empty-methods", attribute = "allow", optional = true, description = "If this is set to true, empty methods (which are technically empty blocks as well) are allowed. "
			+ "Default is false.")
	public boolean allowEmptyMethods = false;

	/**
	 * If this is set to true, empty types (which are technically empty blocks as
	 * well) are allowed. Default is false.
	 */
	@ASolmeRioFieldParameter(parameter = "empty-types", attribute = "allow", optional = true, description = "If this is set to true, empty types (which are technically empty blocks as well) are allowed. "
			+ "Default is false.")
	public boolean allowEmptyTypes = false;

	/** The finding index partition to which findings should be mapped */
	private static final String FINDING_INDEX_PARTITION = "general-findings";

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only added or changed files are analyzed; deleted paths never enter any of the scopes
		// below.
		List<String> uniformPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Each analysis builds its own scope from the same paths, so the two pipelines do not
		// share one resource tree.
		ITokenResource commentedOutCodeScope = findCommentedOutCode(getScope(uniformPaths));
		ITokenResource emptyBlockScope = findEmptyBlocks(getScope(uniformPaths));
		TokenResourceSelector selector = new TokenResourceSelector();
		selector.init(getProcessorInfo());
		selector.addRoot(commentedOutCodeScope);
		selector.addRoot(emptyBlockScope);
		// An empty selection is accepted, so a delta with no analyzable files still reaches
		// synchronization instead of failing here.
		selector.allowEmpty = true;
		ITokenResource scope = selector.process();
		// Missing code analysis runs on the merged output of both analyses, so it sees elements
		// coming from either branch.
		ITokenResource findingsScope = findMissingCode(scope);
		// All three kinds of findings end up together in the general-findings partition.
		synchronizeFindings(findingsScope, "findings", FINDING_INDEX_PARTITION);
		return null;
	}

	/** Creates a missing code scope using the given scope */
	private ITokenResource findMissingCode(ITokenResource scope) throws SolmeRioException {

		MissingCodeAnalyzer processor = new MissingCodeAnalyzer();
		processor.init(getProcessorInfo());
		processor.setRoot(scope);
		return processor.process();
	}

	/** Creates an empty block scope using the given scope */
	private ITokenResource findEmptyBlocks(ITokenResource scope) throws SolmeRioException {
		TokenResourceSelector selector = new TokenResourceSelector();
		selector.init(getProcessorInfo());
		selector.addRoot(scope);
		selector.allowEmpty = true;
		// Empty block detection is limited to these four languages; files in any other language
		// are dropped before the analyzer runs.
		selector.addIncludedLanguage(ELanguage.JAVA);
		selector.addIncludedLanguage(ELanguage.CPP);
		selector.addIncludedLanguage(ELanguage.CS);
		selector.addIncludedLanguage(ELanguage.JAVASCRIPT);
		scope = selector.process();

		EmptyBlocksAnalyzer analyzer = new EmptyBlocksAnalyzer();
		analyzer.init(getProcessorInfo());
		analyzer.setRoot(scope);
		// Both flags default to false, so empty methods and empty types are reported unless the
		// configuration allows them.
		analyzer.allowEmptyMethods = allowEmptyMethods;
		analyzer.allowEmptyTypes = allowEmptyTypes;
		return analyzer.process();
	}

	/**
	 * Creates a scope from the given uniform paths, that is: only parsable, shallow
	 * files
	 */
	private ITokenResource getScope(List<String> uniformPaths) throws StorageException, SolmeRioException {
		ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex, uniformPaths, false);
		ShallowParsableResourceSelector shallowParsableResourceSelector = new ShallowParsableResourceSelector();
		shallowParsableResourceSelector.init(getProcessorInfo());
		shallowParsableResourceSelector.addRoot(scope);
		// Accepts an empty result, e.g. when none of the changed files is shallow parsable.
		shallowParsableResourceSelector.allowEmpty = true;
		scope = shallowParsableResourceSelector.process();
		return scope;
	}

	/** Creates a commented out code scope from the given scope */
	private ITokenResource findCommentedOutCode(ITokenResource scope) throws SolmeRioException {
		// Restricts the scope to languages that comment classification supports before looking for
		// commented out code.
		CommentClassificationSupportedLanguagesFilter filter = new CommentClassificationSupportedLanguagesFilter();
		filter.init(getProcessorInfo());
		filter.setRoot(scope);
		scope = filter.process();

		CommentedOutCodeAnalysis analysis = new CommentedOutCodeAnalysis();
		analysis.init(getProcessorInfo());
		analysis.setRoot(scope);
		return analysis.process();
	}

}
