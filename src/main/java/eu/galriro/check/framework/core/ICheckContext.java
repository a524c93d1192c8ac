package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;

import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * What a check sees of the element it runs on, and where it reports its findings.
 */
public interface ICheckContext {

	/** Returns the element being checked. */
	ITokenElement getTokenElement();

	/** Returns the language of the element. */
	ELanguage getLanguage();

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns the (filtered) tokens of the element. */
	List<IToken> getTokens() throws CheckException;

	/** Returns the (filtered) text content of the element. */
	String getTextContent() throws CheckException;

	/** Returns the unfiltered text content of the element. */
	String getUnfilteredTextContent() throws CheckException;

	/** Returns whether the shallow entities of the element have been prepared. */
	boolean hasAbstractSyntaxTree();

	/** Returns whether the type resolution of the element has been prepared. */
	boolean hasTypeTracking();

	/** Returns the logger. */
	ILogger getLogger();

	/** Returns the shallow entities of the filtered content. */
	List<ShallowEntity> getAbstractSyntaxTree();

	/** Returns the synthetic root above the shallow entities of the filtered content. */
	ShallowEntity getRootEntity();

	/** Returns the synthetic root above the shallow entities of the unfiltered content. */
	ShallowEntity getUnfilteredRootEntity();

	/** Returns the shallow entities of the unfiltered content. */
	List<ShallowEntity> getUnfilteredAbstractSyntaxTree();

	/** Returns the tokens of the unfiltered content. */
	List<IToken> getUnfilteredTokens();

	/** Returns the type resolution of the unfiltered content, or <code>null</code>. */
	ITypeResolution getUnfilteredTypeResolution();

	/** Returns the type resolution, or <code>null</code> if none was requested. */
	ITypeResolution getTypeResolution();

	/** Creates a finding for the whole element. */
	void createFindingForElement(String message);

	/** Creates a finding for the given 1-based lines (inclusive) of the filtered content. */
	void createFindingForLines(String message, int startLine, int endLine) throws CheckException;

	/** Creates a finding for the given offsets (inclusive) of the filtered content. */
	void createFindingForOffsets(String message, int startOffset, int endOffset) throws CheckException;
}
