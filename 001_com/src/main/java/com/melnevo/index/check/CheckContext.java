package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * One context is shared by every check in a run. reset() switches it to the next element, while
 * the findings map keeps collecting across all elements until the processor reads it.
 */
public class CheckContext implements ICheckContext {

	/**
	 * This key is used to associate {@link IndexFinding} objects with the name
	 * of the check that created them.
	 */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	private final ISolmeRioLogger logger;

	private ITokenElement tokenElement = null;
	private List<ShallowEntity> abstractSyntaxTree = null;
	private ITypeResolution typeResolution = null;
	/**
	 * Findings are grouped by the uniform path of their location. reset() never clears this map,
	 * so it holds the findings of every element analysed by this context.
	 */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();
	/** The shallow entity that is the root of the AST (used for the xpathengine) */
	private DocumentRootShallowEntity rootEntity = null;

	/**
	 * Abstract syntax tree of the unfiltered text content.
	 */
	private List<ShallowEntity> unfilteredAbstractSyntaxTree = null;

	/**
	 * Type resolution for the unfiltered text content.
	 */
	private ITypeResolution unfilteredTypeResolution = null;

	/** The shallow entity that is the root of the unfiltered AST (used for the xpathengine) */
	private DocumentRootShallowEntity unfilteredRootEntity = null;

	/** Tokens of the unfiltered text content. */
	private List<IToken> unfilteredTokens = null;

	/** Name of the check being executed. */
	private String checkName = null;

	/** Constructor. */
	public CheckContext(ISolmeRioLogger logger) {
		// Fails fast, because getLogger() and getTokens() hand this logger on unchecked.
		CCSMAssert.isNotNull(logger);
		this.logger = logger;
	}

	/** Resets state to the current element. */
	public void reset(ITokenElement tokenElement) {
		CCSMAssert.isNotNull(tokenElement);
		this.tokenElement = tokenElement;
		// Clearing these makes hasAbstractSyntaxTree() and hasTypeTracking() false, so the
		// processor rebuilds them for the new element instead of reusing the previous element's
		// tree.
		abstractSyntaxTree = null;
		typeResolution = null;
		rootEntity = null;
	}

	/** Returns the internal {@link ITokenElement}. */
	public ITokenElement getTokenElement() {
		return tokenElement;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return tokenElement.getLanguage();
	}

	/** Returns the uniform path of the current element. */
	public String getUniformPath() {
		return tokenElement.getUniformPath();
	}

	/** Returns the tokens of the current element. */
	public List<IToken> getTokens() throws CheckException {
		try {
			return tokenElement.getTokens(logger);
		} catch (SolmeRioException e) {
			// Checks only see CheckException, so lower-level failures are wrapped rather than
			// leaked.
			throw new CheckException(e);
		}
	}

	/** Returns the text content of the current element. */
	public String getTextContent() throws CheckException {
		try {
			return tokenElement.getTextContent();
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** Returns the unfiltered text content of the current element. */
	public String getUnfilteredTextContent() throws CheckException {
		try {
			return tokenElement.getUnfilteredTextContent();
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** Returns whether an abstract syntax tree has already been set. */
	public boolean hasAbstractSyntaxTree() {
		return abstractSyntaxTree != null;
	}

	/** Sets the abstract syntax tree for this context. This is invoked by the {@link CheckProcessor}. */
	public void setAbstractSyntaxTree(List<ShallowEntity> abstractSyntaxTree) {
		CCSMAssert.isNotNull(abstractSyntaxTree, "abstractSyntaxTree must not be null");
		this.abstractSyntaxTree = abstractSyntaxTree;
		// The top-level entities get a synthetic root named after the element, so xpath queries
		// have a single document node to start from.
		this.rootEntity = new DocumentRootShallowEntity(tokenElement.getName());
		this.rootEntity.setChildren(abstractSyntaxTree);
	}

	/** @see #unfilteredAbstractSyntaxTree */
	public void setUnfilteredAbstractSyntaxTree(List<ShallowEntity> unfilteredAbstractSyntaxTree) {
		CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
		this.unfilteredAbstractSyntaxTree = unfilteredAbstractSyntaxTree;
		this.unfilteredRootEntity = new DocumentRootShallowEntity(tokenElement.getName());
		unfilteredRootEntity.setChildren(unfilteredAbstractSyntaxTree);
	}

	/** @see #unfilteredTokens */
	public void setUnfilteredTokens(List<IToken> unfilteredTokens) {
		CCSMAssert.isNotNull(unfilteredTokens);
		this.unfilteredTokens = unfilteredTokens;
	}

	/** Returns the abstract syntax tree's root entity set via {@link #setAbstractSyntaxTree(List)}. */
	public ShallowEntity getRootEntity() {
		// A null tree here usually means the running check did not declare ABSTRACT_SYNTAX_TREE,
		// because the processor only builds the tree on request.
		CCSMAssert.isNotNull(abstractSyntaxTree,
				"abstractSyntaxTree must not be null. Check that ECheckParameter.ABSTRACT_SYNTAX_TREE has been "
						+ "set as parameter for the check " + checkName);
		CCSMAssert.isNotNull(rootEntity, "rootEntity must not be null");
		return rootEntity;
	}

	/** Returns the abstract syntax tree set via {@link #setAbstractSyntaxTree(List)}. */
	public List<ShallowEntity> getAbstractSyntaxTree() {
		CCSMAssert.isNotNull(abstractSyntaxTree);
		return abstractSyntaxTree;
	}

	/** Returns whether type resolution has already been set. */
	public boolean hasTypeTracking() {
		return typeResolution != null;
	}

	/** Sets the type resolution for this context. This is invoked by the {@link CheckProcessor}. */
	public void setTypeResolution(ITypeResolution typeResolution) {
		CCSMAssert.isNotNull(typeResolution);
		this.typeResolution = typeResolution;
	}

	/** See {@link #unfilteredTypeResolution}. */
	public void setUnfilteredTypeResolution(ITypeResolution unfilteredTypeResolution) {
		CCSMAssert.isNotNull(unfilteredTypeResolution);
		this.unfilteredTypeResolution = unfilteredTypeResolution;
	}

	/**
	 * Sets the name of the check that is currently being executed.
	 * This is invoked by the {@link CheckProcessor}.
	 */
	public void setCheckName(String checkName) {
		CCSMAssert.isNotNull(checkName);
		this.checkName = checkName;
	}

	/** Returns the name of the check that is currently being executed. */
	public String getCheckName() {
		return checkName;
	}

	/** Returns the type resolution set via {@link #setTypeResolution(ITypeResolution)}. */
	public ITypeResolution getTypeResolution() {
		// Unlike getAbstractSyntaxTree(), this returns null without asserting when no check asked
		// for TYPE_RESOLUTION.
		return typeResolution;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}

	/** Creates an {@link IndexFinding} object for the current check and element. */
	public void createFindingForElement(String message) {
		// The location covers the whole element rather than a text region.
		ElementLocation location = new ElementLocation(tokenElement.getLocation(), tokenElement.getUniformPath());
		createFindingForLocation(message, location);
	}

	/** Creates an {@link IndexFinding} object for the current check and element. */
	public void createFindingForLines(String message, int startLine, int endLine, boolean filteredContent)
			throws CheckException {
		try {

			// Lines given in unfiltered coordinates are mapped to filtered lines, because the
			// location is always built with the filtered-lines helper.
			if (!filteredContent) {

				ITokenElement element = getTokenElement();

				int unfilteredStartOffset = element
						.convertUnfilteredLineToOffset(startLine);
				// The end offset is the last character of endLine, that is, the start of the
				// following line minus one. If line 4 starts at offset 40, endLine 3 ends at 39.
				int unfilteredEndOffset = element.convertUnfilteredLineToOffset(
						endLine + 1) - 1;

				// If both ends fall in filtered-out text, no finding is created. Only the two end
				// points are tested, not the text between them.
				if (getTokenElement().isFilteredOffset(unfilteredStartOffset)
						&& getTokenElement().isFilteredOffset(
								unfilteredEndOffset)) {
					return;
				}

				// Each end is mapped to its filtered offset and then to the filtered line that
				// contains it.
				int filteredStartLine = element
						.convertFilteredOffsetToLine(element
								.getFilteredOffset(unfilteredStartOffset));
				int filteredEndLine = element
						.convertFilteredOffsetToLine(element
								.getFilteredOffset(unfilteredEndOffset));

				createFindingForLocation(
						message,
						ResourceUtils.createTextRegionLocationForFilteredLines(
								tokenElement, filteredStartLine,
								filteredEndLine));
			} else {
				// Filtered lines are passed through unchanged.
				createFindingForLocation(
						message,
						ResourceUtils.createTextRegionLocationForFilteredLines(
								tokenElement, startLine, endLine));
			}

		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** Creates an {@link IndexFinding} object for the current check and element. */
	public void createFindingForOffsets(String message, int startOffset, int endOffset, boolean filteredContent)
			throws CheckException {
		try {

			if (!filteredContent) {

				ITokenElement element = getTokenElement();

				// Same rule as for lines: a region whose start and end are both filtered out is
				// dropped silently.
				if (getTokenElement().isFilteredOffset(startOffset)
						&& getTokenElement().isFilteredOffset(endOffset)) {
					return;
				}

				// Unfiltered offsets produce a line-granular location, while filtered offsets keep
				// their exact character range below.
				int filteredStartLine = element
						.convertFilteredOffsetToLine(element
								.getFilteredOffset(startOffset));
				int filteredEndLine = element
						.convertFilteredOffsetToLine(element
								.getFilteredOffset(endOffset));

				createFindingForLocation(
						message,
						ResourceUtils.createTextRegionLocationForFilteredLines(
								tokenElement, filteredStartLine,
								filteredEndLine));
			} else {
				createFindingForLocation(
						message,
						ResourceUtils.createTextRegionLocationForFilteredOffsets(
								tokenElement, startOffset, endOffset));
			}

		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** Creates a finding for the given message at the given location. */
	private void createFindingForLocation(String message, ElementLocation location) {
		// Every finding gets the fixed category "Code Anomalies". The check name is also stored as
		// a property under CHECK_NAME_FINDING_PROPERTY_KEY. Both are null if setCheckName() was
		// never called.
		IndexFinding finding = new IndexFinding(checkName, "Code Anomalies", message, location);
		finding.setProperty(CHECK_NAME_FINDING_PROPERTY_KEY, this.checkName);
		// The key is the location's uniform path, which the processor later looks up per added or
		// changed path.
		uniformPathToFindings.add(location.getUniformPath(), finding);
	}

	/** @see #unfilteredRootEntity */
	public ShallowEntity getUnfilteredRootEntity() {
		return unfilteredRootEntity;
	}

	/** @see #unfilteredAbstractSyntaxTree */
	public List<ShallowEntity> getUnfilteredAbstractSyntaxTree() {
		return unfilteredAbstractSyntaxTree;
	}

	/** @see #unfilteredTokens */
	public List<IToken> getUnfilteredTokens() {
		return CollectionUtils.asUnmodifiable(unfilteredTokens);
	}

	/** @see #unfilteredTypeResolution */
	public ITypeResolution getUnfilteredTypeResolution() {
		return unfilteredTypeResolution;
	}

	/** Returns the created findings. */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		// Returns the live map, so later findings remain visible to the caller.
		return uniformPathToFindings;
	}

}
