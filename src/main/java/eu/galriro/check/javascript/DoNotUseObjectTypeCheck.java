package eu.galriro.check.javascript;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Apply comment check to detect a usage of the Object type.
 */
@ACheck(name = "Avoid using the 'Object' type", description = "The `Object` type in annotations is very generic and should be replaced "
		+ "with either a custom `@typedef` definition or the `{name1 : valueType1, name2 : valueType2}` syntax", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVASCRIPT, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DoNotUseObjectTypeCheck extends CommentCheckBase {

	/** A regex to detect a type annotation parameter of type {@code Object} */
	private static final Pattern OBJECT_TYPE_REGEX = Pattern
			.compile("@\\s*(param|type)\\s*\\{(.*[^\\w])?Object([^\\.<](.*))?\\}");

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		String comment = token.getText();

		// The regex needs a non-word character or the brace before Object, so {MyObject} does not
		// match. Object must be followed by the closing brace or a character other than '.' or
		// '<', so {Object} and {!Object} match while {Object<string>} does not.
		Matcher commentMatcher = OBJECT_TYPE_REGEX.matcher(comment);

		// warn for every occurrence of the Object type annotation within the comment
		while (commentMatcher.find()) {
			int offsetWithinComment = commentMatcher.start();
			// The match offset is turned into a line by counting the lines of the comment text
			// before it, relative to startLine. Every match produces its own finding.
			createFinding("Avoid the `Object` type in type annotations",
					startLine + StringUtils.countLines(comment.substring(0, offsetWithinComment)) - 1);
		}
	}

}
