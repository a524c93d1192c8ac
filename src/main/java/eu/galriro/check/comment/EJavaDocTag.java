package eu.galriro.check.comment;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The JavaDoc tags, with the entities they may document and the arguments they need.
 */
public enum EJavaDocTag {

	/** &#64;param: a parameter of a method or type parameter of a type. */
	PARAM("@param", EJavaDocParameter.NAME, EShallowEntityType.METHOD, EShallowEntityType.TYPE),
	/** &#64;return: the result of a method returning a value. */
	RETURN("@return", EJavaDocParameter.TEXT, EShallowEntityType.METHOD),
	/** &#64;throws: an exception of a method. */
	THROWS("@throws", EJavaDocParameter.NAME, EShallowEntityType.METHOD),
	/** &#64;exception: an exception of a method. */
	EXCEPTION("@exception", EJavaDocParameter.NAME, EShallowEntityType.METHOD),
	/** &#64;author of a type or module. */
	AUTHOR("@author", EJavaDocParameter.TEXT, EShallowEntityType.TYPE, EShallowEntityType.MODULE),
	/** &#64;version of a type or module. */
	VERSION("@version", EJavaDocParameter.TEXT, EShallowEntityType.TYPE, EShallowEntityType.MODULE),
	/** &#64;since. */
	SINCE("@since", EJavaDocParameter.TEXT),
	/** &#64;see. */
	SEE("@see", EJavaDocParameter.NAME),
	/** &#64;deprecated. */
	DEPRECATED("@deprecated", EJavaDocParameter.NONE),
	/** &#64;serial. */
	SERIAL("@serial", EJavaDocParameter.NONE),
	/** &#64;serialData. */
	SERIAL_DATA("@serialData", EJavaDocParameter.NONE),
	/** &#64;serialField. */
	SERIAL_FIELD("@serialField", EJavaDocParameter.NAME),
	/** {&#64;code}. */
	CODE("{@code", EJavaDocParameter.NONE),
	/** {&#64;literal}. */
	LITERAL("{@literal", EJavaDocParameter.NONE),
	/** {&#64;link}. */
	LINK("{@link", EJavaDocParameter.NAME),
	/** {&#64;linkplain}. */
	LINKPLAIN("{@linkplain", EJavaDocParameter.NAME),
	/** {&#64;value}. */
	VALUE("{@value", EJavaDocParameter.NONE),
	/** {&#64;docRoot}. */
	DOC_ROOT("{@docRoot", EJavaDocParameter.NONE),
	/** {&#64;inheritDoc} of a method. */
	INHERIT_DOC("{@inheritDoc", EJavaDocParameter.NONE, EShallowEntityType.METHOD);

	/** The token types of tags. */
	public static final Set<ETokenType> TAG_TOKEN_TYPES = EnumSet.of(ETokenType.JAVADOC_TAG,
			ETokenType.JAVADOC_INLINE_TAG);

	/** The text of the tag token. */
	private final String tagText;

	/** The argument the tag needs. */
	private final EJavaDocParameter parameter;

	/** The entity types the tag may document; empty means all. */
	private final Set<EShallowEntityType> entityTypes = EnumSet.noneOf(EShallowEntityType.class);

	/** Constructor. */
	private EJavaDocTag(String tagText, EJavaDocParameter parameter, EShallowEntityType... entityTypes) {
		this.tagText = tagText;
		this.parameter = parameter;
		for (EShallowEntityType type : entityTypes) {
			this.entityTypes.add(type);
		}
	}

	/** Returns the tag of the given tag token. */
	public static Optional<EJavaDocTag> getByTagName(IToken token) {
		for (EJavaDocTag tag : values()) {
			if (tag.tagText.equals(token.getText())) {
				return Optional.of(tag);
			}
		}
		return Optional.empty();
	}

	/** Returns whether the tag may document entities of the given type. */
	public boolean contains(EShallowEntityType type) {
		return entityTypes.isEmpty() || entityTypes.contains(type);
	}

	/**
	 * Returns whether the tag (the first of the given tokens, followed by its arguments) is used
	 * correctly on the entity.
	 */
	public boolean check(List<IToken> tagTokens, ShallowEntity entity) {
		if (!contains(entity.getType())) {
			return false;
		}
		List<IToken> arguments = tagTokens.subList(Math.min(1, tagTokens.size()), tagTokens.size());
		if (parameter == EJavaDocParameter.NAME && arguments.stream().noneMatch(token -> token.getType() == ETokenType.WORD)) {
			return false;
		}
		switch (this) {
		case PARAM:
			String name = arguments.stream().filter(token -> token.getType() == ETokenType.WORD).findFirst().get()
					.getText();
			return entity.getType() == EShallowEntityType.TYPE || name.startsWith("<")
					|| entity.ownStartTokens().stream().anyMatch(token -> token.getText().equals(name));
		case RETURN:
			return !entity.getSubtype().equals("constructor") && !returnsVoid(entity);
		default:
			return true;
		}
	}

	/** Returns whether the method is declared with void result. */
	private static boolean returnsVoid(ShallowEntity method) {
		List<IToken> head = method.ownStartTokens();
		for (int i = 0; i + 1 < head.size(); i++) {
			if (head.get(i).getType() == ETokenType.VOID && head.get(i + 1).getText().equals(method.getName())) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return tagText.replace("{", "");
	}
}
