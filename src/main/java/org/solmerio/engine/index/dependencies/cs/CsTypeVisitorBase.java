package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Visitor for C# types. Stores information about the current namespace.
 * Visiting entities is done in pre-order traversal.
 */
public abstract class CsTypeVisitorBase implements IShallowEntityVisitor {

	/** Names of all shallow types that should be considered a type. */
	protected static final Set<String> TYPE_SUBTYPES = asLowercaseText(ETokenType.CLASS, ETokenType.ENUM,
			ETokenType.INTERFACE, ETokenType.STRUCT, ETokenType.DELEGATE);

	/** Names of all shallow types that should be considered a scope. */
	private static final Set<String> SCOPE_SUBTYPES = asLowercaseText(ETokenType.NAMESPACE, ETokenType.CLASS,
			ETokenType.ENUM, ETokenType.INTERFACE, ETokenType.STRUCT, ETokenType.DELEGATE);

	/** Stores all namespaces the current entity is inside. */
	private final Stack<String> currentScope = new Stack<>();

	/** Indicates whether delegates should be considered as types. */
	private final boolean includeDelegates;

	/** Constructor. */
	protected CsTypeVisitorBase(boolean includeDelegates) {
		this.includeDelegates = includeDelegates;
	}

	@Override
	public boolean visit(ShallowEntity entity) {
		// Subtypes are compared as lowercase keyword names, such as "class".
		String subtype = entity.getSubtype().toLowerCase();
		switch (entity.getType()) {

		case MODULE:
			if (subtype.equals(ETokenType.NAMESPACE.name().toLowerCase())) {
				appendNamespacePart(entity.getName());
			}
			break;

		// METHOD is included because delegates may appear as method entities.
		case METHOD:
		case TYPE:
			if (!includeDelegates && isDelegate(entity)) {
				break;
			}

			if (TYPE_SUBTYPES.contains(subtype)) {
				// Called before the type's own name is pushed, so inside visitType the current
				// namespace is the enclosing scope.
				visitType(entity);
				appendNamespacePart(entity.getName());
			}
			break;

		default:
			break;
		}

		return true;
	}

	/** Returns {@code true} if the given entity is a method flagged as delegate. */
	private static boolean isDelegate(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD
				&& entity.getSubtype().toLowerCase().equals(ETokenType.DELEGATE.name().toLowerCase());
	}

	/** Returns the current namespace. */
	protected String getCurrentNamespace() {
		// An empty stack gives the empty string. A namespace pushed as "A.B" stays a single
		// element.
		return StringUtils.concat(currentScope, ".");
	}

	/** Visits the given type entity. */
	protected abstract void visitType(ShallowEntity entity);

	/** Adds another identifier to the current namespace. */
	private void appendNamespacePart(String identifier) {
		currentScope.push(identifier);
	}

	/** Appends a given name to the given namespace. */
	protected static String toQualifiedName(String namespace, String name) {
		// ("", "Foo") gives "Foo"; ("A.B", "Foo") gives "A.B.Foo".
		if (StringUtils.isEmpty(namespace)) {
			return name;
		}
		return namespace + "." + name;
	}

	/** Returns the lowercase names of the given keywords. */
	private static Set<String> asLowercaseText(ETokenType... keywords) {
		Set<String> result = new HashSet<>();
		for (ETokenType keyword : keywords) {
			result.add(keyword.name().toLowerCase());
		}
		return result;
	}

	@Override
	public void endVisit(ShallowEntity entity) {
		switch (entity.getType()) {
		case MODULE:
		case TYPE:
		case METHOD:
			// Mirrors the delegate skip in visit, so pushes and pops stay balanced.
			if (!includeDelegates && isDelegate(entity)) {
				break;
			}

			if (SCOPE_SUBTYPES.contains(entity.getSubtype().toLowerCase())) {
				currentScope.pop();
			}
			break;

		default:
			break;
		}
	}

	/** Resets internal state. Must be invoked before each run. */
	protected void reset() {
		currentScope.clear();
	}

}
