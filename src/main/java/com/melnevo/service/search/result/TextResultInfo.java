package com.melnevo.service.search.result;

/** Simple text result, useful for error messages. */
public class TextResultInfo implements IResultInfo {

	/** The result text. */
	protected final String text;

	/** Constructor. */
	public TextResultInfo(String text) {
		// ErrorSearchHit passes an exception message here, which Java allows to be null.
		this.text = text;
	}
}
