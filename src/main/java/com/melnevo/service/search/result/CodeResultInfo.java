/*
 * Carries one code snippet's text, its first line number and the character offset where it starts
 * in the whole file.
 */
package com.melnevo.service.search.result;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;

/** Search result info containing code snippets. */
public class CodeResultInfo extends TextResultInfo {

	private final int firstLine;
	private final int firstOffset;
	/**
	 * Package-visible so LuceneCodeSearchHit can fill tokens and styles after construction.
	 */
	final List<Integer> tokens = new ArrayList<>();
	final List<FormattedTokenElementInfo.TokenStyle> styles = new ArrayList<>();

	/** Constructor. */
	public CodeResultInfo(String text, int firstLine, int firstOffset) {
		super(text);
		this.firstLine = firstLine;
		this.firstOffset = firstOffset;
	}

}
