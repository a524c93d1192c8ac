package com.melnevo.index.simulink.tracing;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.text.comments.utils.CommentUtils;

/**
 * Utility methods for code generated from Simulink models, whose header comment names the model
 * (<code>Code generated for Simulink model 'name'.</code>).
 */
public class SimulinkGeneratorTracingUtils {

	/** Matches the model name in the header comment of generated code. */
	private static final Pattern MODEL_NAME_PATTERN = Pattern.compile("Simulink model '([^']+)'");

	/** Returns the name of the model the code of the element was generated from, if its comments name one. */
	public static Optional<String> extractModelName(TokenElementInfo element) {
		return getModelNameFromComments(CommentUtils.getCommentTokens(element.getTokens()));
	}

	/** Returns the model name of the first comment that names one. */
	public static Optional<String> getModelNameFromComments(List<IToken> commentTokens) {
		for (IToken comment : commentTokens) {
			Matcher matcher = MODEL_NAME_PATTERN.matcher(comment.getText());
			if (matcher.find()) {
				return Optional.of(matcher.group(1));
			}
		}
		return Optional.empty();
	}
}
