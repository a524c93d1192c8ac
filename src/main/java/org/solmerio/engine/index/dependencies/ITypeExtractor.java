package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Interface for classes that extract type information from a single file. These
 * classes should be stateless.
 */
public interface ITypeExtractor {

	/**
	 * Extracts type information from the given file. If the file's extension is
	 * not supported, the returned list should be empty.
	 */
	List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException;

	/**
	 * Represents a type. The type name is unique within the type index. The
	 * unique type name depends on the programming language, but should
	 * consider any nesting context.<br>
	 * <br>
	 * The representation of a type is as follows:
	 * <ul>
	 * <li>A class Bar in the file
	 * "parent/file/related/to/package-containing/data/foo.java" and that has a
	 * package "this.is.the.package" should have the fully qualified name
	 * "this.is.the.package.Bar".
	 * <li>A nested class Baz in this class should have the fully
	 * qualified name
	 * "this.is.the.package.Bar$Baz".
	 * <li>A class Bar in the file
	 * "parent/file/related/to/package-containing/data/foo.java" and that has no
	 * package should have the fully qualified name "Bar".
	 * </ul>
	 * The fully qualified names are unique keys within the index.
	 */
	public static class Type implements Serializable {

		/** Version. */
		private static final long serialVersionUID = 1;

		/** Fully qualified type name. */
		private final String name;

		/** Fully qualified type names of the attributes */
		private final List<String> attributes;

		/** Fully qualified type names of the supertypes */
		private final List<String> superTypes;

		/** Constructor. */
		public Type(String name) {
			this.name = name;
			// Types built from a name only have null attribute and supertype lists, and the
			// getters return null for them.
			attributes = null;
			superTypes = null;
		}

		/** Constructor */
		public Type(String name, List<String> attributes, List<String> superTypes) {
			this.name = name;
			// Both lists are copied, so later changes by the caller do not affect this type.
			// Passing null here throws a NullPointerException.
			this.attributes = new ArrayList<>(attributes);
			this.superTypes = new ArrayList<>(superTypes);
		}

		/**
		 * This is the fully qualified type name. The name is unique.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the list of type names of the attributes. The list is
		 * unmodifiable.
		 */
		public List<String> getAttributes() {
			if (attributes == null) {
				// Null, not an empty list, marks a type created with only a name. Callers must
				// handle this case.
				return null;
			}
			return CollectionUtils.asUnmodifiable(attributes);
		}

		/**
		 * Returns the list of type names of the super types. The list is
		 * unmodifiable.
		 */
		public List<String> getSuperTypes() {
			if (superTypes == null) {
				return null;
			}
			return CollectionUtils.asUnmodifiable(superTypes);
		}

		/**
		 * Returns the fully qualified type name.
		 */
		@Override
		public String toString() {
			return name;
		}

		/**
		 * Merges this type with another type that must have the same name. The
		 * attributes and super type lists are merged set-wise.
		 */
		public Type merge(Type type) {
			// Merging types with different names is rejected by this assertion, since a name
			// identifies a type uniquely.
			CCSMAssert.isTrue(name.equals(type.getName()),
					"Names of types do not match: " + name + " vs. " + type.getName());
			List<String> mergedAttributes = new ArrayList<>(
					CollectionUtils.unionSet(attributes, type.getAttributes()));
			List<String> mergedSuperTypes = new ArrayList<>(
					CollectionUtils.unionSet(superTypes, type.getSuperTypes()));
			// The merged type is created with the three-argument constructor, so its lists are
			// never null. Duplicate entries from both sides collapse into one.
			return new Type(name, mergedAttributes, mergedSuperTypes);
		}

	}

}
