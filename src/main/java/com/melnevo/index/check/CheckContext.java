package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Context class that gathers information about the current check execution context to provide to the executed
 * checks.
 */
public class CheckContext implements ICheckContext {

	/** Name of finding property key. */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/** Generator for finding groups on demand. */
	private final IFindingCreationContext findingContext;

	/** Logger. */
	private final ISolmeRioLogger logger;

	/** Current token element for which the check is to be executed. */
	private ITokenElement tokenElement = null;

	/** Abstract syntax tree lazily created on demand for the current CQM element. */
	private List<ShallowEntity> abstractSyntaxTree = null;

	/** Resolved types lazily created on demand. */
	private ITypeResolution typeResolution = null;

	/** Document root entity of the filtered abstract syntax tree. */
	private DocumentRootShallowEntity rootEntity = null;

	/** The unfiltered abstract syntax tree. */
	private List<ShallowEntity> unfilteredAbstractSyntaxTree = null;

	/** Resolves types of UNFILTERED parse tree. */
	private ITypeResolution unfilteredTypeResolution = null;

	/** Document root of UNFILTERED parse tree. */
	private DocumentRootShallowEntity unfilteredRootEntity = null;

	/** List of unfiltered tokens. */
	private List<IToken> unfilteredTokens = null;

	/** Save the check name here. */
	private String checkName = null;

	/** Creates a new check context. */
	public CheckContext(IFindingCreationContext findingGroupCreator, ISolmeRioLogger logger) {
		// Both collaborators are required, and later calls dereference them without further
		// checks.
		CCSMAssert.isNotNull(findingGroupCreator);
		CCSMAssert.isNotNull(logger);

		this.findingContext = findingGroupCreator;
		this.logger = logger;
	}

	/** Resets the internal state of the context for the given element. */
	public void reset(ITokenElement tokenElement) {
		CCSMAssert.isNotNull(tokenElement);
		// Clears the filtered parse results so hasAbstractSyntaxTree and hasTypeTracking report
		// false for the new element. This makes the processor rebuild them on demand. It must run
		// before any element accessor, because tokenElement starts as null.
		this.tokenElement = tokenElement;
		this.abstractSyntaxTree = null;
		this.typeResolution = null;
		this.rootEntity = null;
	}

	/** {@inheritDoc} */
	@Override
	public ITokenElement getTokenElement() {
		return tokenElement;
	}

	/** Returns the language of the processed element. */
	@Override
	public ELanguage getLanguage() {
		return tokenElement.getLanguage();
	}

	/** Returns the uniform path of the current element under investigation. */
	@Override
	public String getUniformPath() {
		return tokenElement.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> getTokens() throws CheckException {
		try {
			return tokenElement.getTokens(logger);
		} catch (SolmeRioException e) {
			// Wraps the engine exception so checks only ever see CheckException from the context.
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent() throws CheckException {
		try {
			return tokenElement.getTextContent();
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getUnfilteredTextContent() throws CheckException {
		try {
			return tokenElement.getUnfilteredTextContent();
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasAbstractSyntaxTree() {
		return abstractSyntaxTree != null;
	}

	/** Sets the abstract syntax tree for the current element. */
	public void setAbstractSyntaxTree(List<ShallowEntity> abstractSyntaxTree) {
		CCSMAssert.isNotNull(abstractSyntaxTree);
		this.abstractSyntaxTree = abstractSyntaxTree;
		// The root entity is named after the current element, so reset must have been called
		// before this. The root wraps the given tree as its children.
		this.rootEntity = new DocumentRootShallowEntity(tokenElement.getName());
		rootEntity.setChildren(abstractSyntaxTree);
	}

	/** Sets the UNFILTERED abstract syntax tree for the current element. */
	public void setUnfilteredAbstractSyntaxTree(List<ShallowEntity> unfilteredAbstractSyntaxTree) {
		CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);

		this.unfilteredAbstractSyntaxTree = unfilteredAbstractSyntaxTree;
		this.unfilteredRootEntity = new DocumentRootShallowEntity(tokenElement.getName());
		this.unfilteredRootEntity.setChildren(unfilteredAbstractSyntaxTree);
	}

	/** Sets the UNFILTERED list of tokens for this element. */
	public void setUnfilteredTokens(List<IToken> unfilteredTokens) {
		CCSMAssert.isNotNull(unfilteredTokens);

		this.unfilteredTokens = unfilteredTokens;
	}

	/** {@inheritDoc} */
	@Override
	public ShallowEntity getRootEntity() {
		// Valid only after setAbstractSyntaxTree for the current element. Checks receive it only
		// if they declare ABSTRACT_SYNTAX_TREE.
		CCSMAssert.isNotNull(rootEntity);
		return rootEntity;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> getAbstractSyntaxTree() {
		CCSMAssert.isNotNull(abstractSyntaxTree);
		return abstractSyntaxTree;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasTypeTracking() {
		return typeResolution != null;
	}

	/** Sets the type resolution for this element. */
	public void setTypeResolution(ITypeResolution typeResolution) {
		CCSMAssert.isNotNull(typeResolution);
		this.typeResolution = typeResolution;
	}

	/** Sets the UNFILTERED type resolution for this element. */
	public void setUnfilteredTypeResolution(ITypeResolution unfilteredTypeResolution) {
		CCSMAssert.isNotNull(unfilteredTypeResolution);

		this.unfilteredTypeResolution = unfilteredTypeResolution;
	}

	/** Save the check name here. */
	public void setCheckName(String checkName) {
		CCSMAssert.isNotNull(checkName);

		this.checkName = checkName;
	}

	/** Returns the check name. */
	public String getCheckName() {
		return checkName;
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution getTypeResolution() {
		// Unlike getAbstractSyntaxTree, this returns null without asserting when no type
		// resolution was built for the element.
		return typeResolution;
	}

	/** {@inheritDoc} */
	@Override
	public ILogger getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForElement(String message) {
		// The finding covers the whole element rather than a text region.
		ElementLocation location = new ElementLocation(tokenElement.getLocation(), tokenElement.getUniformPath());
		createFindingForLocation(message, location);
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForLines(String message, int startLine, int endLine) throws CheckException {
		try {
			// Line numbers refer to the filtered content, not the unfiltered text.
			createFindingForLocation(message, ResourceUtils.createTextRegionLocationForFilteredLines(
					tokenElement, startLine, endLine));
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForOffsets(String message, int startOffset, int endOffset) throws CheckException {
		try {
			// Offsets refer to the filtered content, not the unfiltered text.
			createFindingForLocation(message, ResourceUtils.createTextRegionLocationForFilteredOffsets(
					tokenElement, startOffset, endOffset));
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/**
	 * Creates the finding for the given location, attaches it to the result report, and sets the finding's "Check"
	 * property.
	 */
	private void createFindingForLocation(String message, ElementLocation location) {
		// The finding group comes from the creation context. For the processor, that is one group
		// per executing check.
		Finding finding = FindingUtils.createAndAttachFinding(findingContext.getFindingGroup(), message, tokenElement,
				location, findingContext.getFindingsKey());
		// The processor sets the check name before each check runs, so this property names the
		// check that produced the finding.
		finding.getProperties().put(CHECK_NAME_FINDING_PROPERTY_KEY, checkName);
	}

	/** {@inheritDoc} */
	@Override
	public ShallowEntity getUnfilteredRootEntity() {
		// Stays null until an unfiltered tree has been set.
		return unfilteredRootEntity;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> getUnfilteredAbstractSyntaxTree() {
		return unfilteredAbstractSyntaxTree;
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> getUnfilteredTokens() {
		// Checks receive a read-only view, so they cannot alter the shared token list used by
		// other checks.
		return CollectionUtils.asUnmodifiable(unfilteredTokens);
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution getUnfilteredTypeResolution() {
		return unfilteredTypeResolution;
	}
}
