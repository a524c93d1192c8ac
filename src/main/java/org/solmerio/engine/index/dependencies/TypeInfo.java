package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Bundles all types found inside a file with a content hash.
 */
public class TypeInfo implements Serializable {

	/**
	 * Instances are serialized, so the types are held in an ArrayList, which is itself
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/** The types contained in the file. */
	private final ArrayList<ITypeExtractor.Type> types;

	/** Content hash of the file the types were extracted from */
	private final String contentHash;

	/** Ctor. */
	public TypeInfo(Collection<ITypeExtractor.Type> types, String contentHash) {
		// copy the given types into an own list
		this.types = new ArrayList<>(types);
		this.contentHash = contentHash;
	}

	/** Returns a list of type names contained in the file. */
	public UnmodifiableList<String> getTypeNames() {
		// Names are derived from the types on every call, not stored.
		return CollectionUtils.asUnmodifiable(TypeExtractorBase.getTypeNames(types));
	}

	/** Returns the types contained in the file. */
	public List<ITypeExtractor.Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}

	/** Returns a content hash of the file the types were extracted from */
	public String getContentHash() {
		return contentHash;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For example, types a and b with hash h print as "[a, b]:h".
		return getTypeNames().toString() + ":" + contentHash;
	}


	/** Create a TypeInfo instance from a list of type names. */
	public static TypeInfo createFromTypeNames(Collection<String> typeNames, String contentHash) {
		return new TypeInfo(TypeExtractorBase.toTypes(typeNames), contentHash);
	}

	/**
	 * Maps a collection of TypeInfo instances to all contained type names.
	 */
	public static List<String> getTypeNames(Collection<TypeInfo> typeInfos) {
		// Names of all infos are flattened into one list in iteration order; a name present in
		// several infos appears several times.
		return CollectionUtils.map(typeInfos, TypeInfo::getTypeNames).stream().flatMap(l -> l.stream())
				.collect(Collectors.toList());
	}

}
