package org.solmerio.engine.resource.text;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;

/**
 * An element whose content is text. Text filters may delete parts of the (unfiltered) content; the
 * filtered text content is what analyses see, and offsets and lines can be converted between the
 * two. Lines are 1-based.
 */
public interface ITextElement extends ITextResource {

	/** Returns the uniform path. */
	String getUniformPath();

	/** Returns the location (e.g. the file path). */
	String getLocation();

	/** Returns the filtered text content. */
	String getTextContent() throws SolmeRioException;

	/** Returns the text content before filtering. */
	String getUnfilteredTextContent() throws SolmeRioException;

	/** Returns an accessor for the element at the path relative to this one. */
	IContentAccessor createRelativeAccessor(String relativePath) throws SolmeRioException;

	/** Returns the offset in the filtered content of the given unfiltered offset. */
	int getFilteredOffset(int unfilteredOffset) throws SolmeRioException;

	/** Returns the offset in the unfiltered content of the given filtered offset. */
	int getUnfilteredOffset(int filteredOffset) throws SolmeRioException;

	/** Returns whether the character at the unfiltered offset is deleted by the filters. */
	boolean isFilteredOffset(int unfilteredOffset) throws SolmeRioException;

	/** Returns the 1-based line of the filtered content holding the filtered offset. */
	int convertFilteredOffsetToLine(int filteredOffset) throws SolmeRioException;

	/** Returns the 1-based line of the unfiltered content holding the unfiltered offset. */
	int convertUnfilteredOffsetToLine(int unfilteredOffset) throws SolmeRioException;

	/** Returns the unfiltered offset where the given 1-based unfiltered line starts. */
	int convertUnfilteredLineToOffset(int line) throws SolmeRioException;
}
