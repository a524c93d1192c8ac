package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A set of strings that ignores case; it keeps the spelling under which a
 * string was added first.
 */
public class CaseInsensitiveStringSet extends TreeSet<String> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveStringSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Constructor holding the strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		this();
		addAll(strings);
	}

	/** Returns the stored spelling of the string (ignoring case), or null if it is not in the set. */
	public String get(String string) {
		String candidate = ceiling(string);
		if (candidate != null && candidate.equalsIgnoreCase(string)) {
			return candidate;
		}
		return null;
	}
}
