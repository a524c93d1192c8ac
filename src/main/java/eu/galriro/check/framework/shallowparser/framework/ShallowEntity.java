package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An entity found by a shallow parser: a module, type, method, attribute, statement or meta
 * element, covering a range of the token list of its file. All entities of a file share one token
 * list; an entity covers the tokens from its start index (inclusive) to its end index (exclusive).
 */
public class ShallowEntity implements Serializable {

	/** Version used for serialization (the content index stores the tokens and entities of its elements). */
	private static final long serialVersionUID = 1L;

	/** The type. */
	private final EShallowEntityType type;

	/** The subtype, e.g. "class", "method", "if", "simple statement". */
	private final String subtype;

	/** The name, or <code>null</code>. */
	private final String name;

	/** The token list of the whole file. */
	private final List<IToken> tokens;

	/** The index of the first token. */
	private final int startTokenIndex;

	/** The index after the last token. */
	private final int endTokenIndex;

	/** Whether the entity was parsed to its regular end. */
	private final boolean completed;

	/** Whether the entity is continued by the next entity (e.g. an if by its else). */
	private final boolean continued;

	/** The children. */
	private final List<ShallowEntity> children;

	/** The parent, or <code>null</code> for top-level entities. */
	private ShallowEntity parent;

	/** Constructor. */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens,
			int startTokenIndex, int endTokenIndex, boolean completed, boolean continued, List<ShallowEntity> children) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
		this.completed = completed;
		this.continued = continued;
		this.children = new ArrayList<>(children);
		for (ShallowEntity child : children) {
			child.parent = this;
		}
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype. */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name (may be <code>null</code>). */
	public String getName() {
		return name;
	}

	/** Returns the parent, or <code>null</code> for top-level entities. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children. */
	public List<ShallowEntity> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Replaces the children (used for synthetic roots). */
	protected void replaceChildren(List<ShallowEntity> newChildren) {
		children.clear();
		children.addAll(newChildren);
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		return children.stream().filter(child -> child.type == childType).collect(Collectors.toList());
	}

	/** Returns whether the entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the token list of the whole file. */
	public List<IToken> getAllTokens() {
		return tokens;
	}

	/** Returns the index of the first token. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token. */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Returns whether the entity was parsed to its regular end. */
	public boolean isCompleted() {
		return completed;
	}

	/** Returns whether the entity is continued by the next entity. */
	public boolean isContinued() {
		return continued;
	}

	/** Returns all tokens of this entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return new UnmodifiableList<>(tokens.subList(startTokenIndex, endTokenIndex));
	}

	/** Returns the tokens before the first child (all tokens if there are no children). */
	public UnmodifiableList<IToken> ownStartTokens() {
		int end = children.isEmpty() ? endTokenIndex : children.get(0).startTokenIndex;
		return new UnmodifiableList<>(tokens.subList(startTokenIndex, end));
	}

	/** Returns the tokens after the last child (none if there are no children). */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return new UnmodifiableList<>(Collections.emptyList());
		}
		return new UnmodifiableList<>(tokens.subList(children.get(children.size() - 1).endTokenIndex, endTokenIndex));
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		return firstToken().getLineNumber() + 1;
	}

	/** Returns the 1-based line of the last token. */
	public int getEndLine() {
		return lastToken().getLineNumber() + 1 + countLineBreaks(lastToken().getText());
	}

	/** Returns the offset of the first token. */
	public int getStartOffset() {
		return firstToken().getOffset();
	}

	/** Returns the offset of the last character of the last token (inclusive). */
	public int getEndOffset() {
		return lastToken().getEndOffset();
	}

	/** Returns the first token. */
	private IToken firstToken() {
		return tokens.get(startTokenIndex);
	}

	/** Returns the last token. */
	private IToken lastToken() {
		return tokens.get(Math.max(startTokenIndex, endTokenIndex - 1));
	}

	/** Returns the number of line breaks in the text. */
	private static int countLineBreaks(String text) {
		return text.split("\\R", -1).length - 1;
	}

	/** Visits this entity and its descendants. */
	public void traverse(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			traverse(children, visitor);
		}
		visitor.endVisit(this);
	}

	/** Visits the given entities and their descendants. */
	public static void traverse(List<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : new ArrayList<>(entities)) {
			entity.traverse(visitor);
		}
	}

	/** Returns a one-line description of this entity without its children. */
	public String toLocalString() {
		String text = type + ": " + subtype + ": " + name;
		if (endTokenIndex > startTokenIndex) {
			text += " (lines " + getStartLine() + "-" + getEndLine() + ")";
		}
		if (!completed) {
			text += " [incomplete]";
		}
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder, "");
		return builder.toString();
	}

	/** Appends this entity and its children, indented, to the builder. */
	private void appendTo(StringBuilder builder, String indent) {
		builder.append(indent).append(toLocalString()).append('\n');
		for (ShallowEntity child : children) {
			child.appendTo(builder, indent + "  ");
		}
	}
}
