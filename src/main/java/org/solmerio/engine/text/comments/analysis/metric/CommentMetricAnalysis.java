/*
 * Measures, per element, the characters of non-comment tokens and of comments, both in total and
 * per comment category. analyzeElement sums the code characters over all tokens and zeroes every
 * comment counter before handing off to the base class. The base class then calls analyzeComment,
 * which adds each comment's text length to the total and to its category's counter.
 */
package org.solmerio.engine.text.comments.analysis.metric;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Counts the characters of code and of the comments of each category, stored under the keys
 * "code-chars", "comment-chars" and "comment-&lt;category&gt;-chars" ("commented-code-chars").
 */
public class CommentMetricAnalysis extends CommentAnalysisBase {

	/** The keys of the comment categories. */
	private static final Map<String, String> CATEGORY_KEYS = new LinkedHashMap<>();

	static {
		// The LinkedHashMap keeps insertion order, so the counters are zeroed and returned by
		// getKeys in this order.
		CATEGORY_KEYS.put(HEADER, "comment-header-chars");
		CATEGORY_KEYS.put(COPYRIGHT, "comment-copyright-chars");
		CATEGORY_KEYS.put(SECTION, "comment-section-chars");
		CATEGORY_KEYS.put(INLINE, "comment-inline-chars");
		CATEGORY_KEYS.put(INTERFACE, "comment-interface-chars");
		CATEGORY_KEYS.put(TASK, "comment-task-chars");
		// Commented-out code uses a key that does not follow the comment-...-chars pattern.
		CATEGORY_KEYS.put(COMMENTED_OUT_CODE, "commented-code-chars");
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		double code = 0;
		for (IToken token : element.getTokens(getLogger())) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				code += token.getText().length();
			}
		}
		// Code characters are written once and are not touched by analyzeComment.
		element.setValue("code-chars", code);
		// The counters must hold 0.0 before super.analyzeElement runs, because add reads the
		// stored value as a Double and adds to it.
		element.setValue("comment-chars", 0.0);
		for (String key : CATEGORY_KEYS.values()) {
			element.setValue(key, 0.0);
		}
		super.analyzeElement(element);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) {
		add(element, "comment-chars", comment.getText().length());
		add(element, CATEGORY_KEYS.get(category), comment.getText().length());
	}

	/** Adds the count to the value of the key. */
	private static void add(ITokenElement element, String key, int count) {
		// For example, 0.0 followed by a 12-character comment gives 12.0.
		element.setValue(key, (Double) element.getValue(key) + count);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		// Only the per-category keys are listed; code-chars and comment-chars are not included.
		return CATEGORY_KEYS.values().toArray(new String[0]);
	}
}
