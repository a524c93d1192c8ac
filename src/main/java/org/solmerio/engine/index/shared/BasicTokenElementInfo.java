package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Bean for an (immutable) token element. */
public class BasicTokenElementInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Absolute uniform path */
	protected final String uniformPath;

	/** Language (e.g., Java). */
	protected final ELanguage language;

	/** Content of the element. */
	protected final String text;

	/**
	 * The list of filter deletions performed after markup scanning and before
	 * tokenizing. The list is kept sorted.
	 */
	protected final ArrayList<Deletion> filterDeletions;

	/** The processor details. */
	protected final ArrayList<TokenElementDetailBase> details;

	/** Creates a new element info. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language,
			String text, Collection<Deletion> filterDeletions,
			Collection<TokenElementDetailBase> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
		// Copied and then sorted so the list stays sorted however callers order their deletions;
		// Deletion must be comparable.
		this.filterDeletions = new ArrayList<>(filterDeletions);
		Collections.sort(this.filterDeletions);
		// Details are copied so the caller's collection cannot change this element afterwards.
		this.details = new ArrayList<>(details);
	}

	/** Copy constructor */
	protected BasicTokenElementInfo(BasicTokenElementInfo basicInfo) {
		// Delegates to the main constructor, so the new element gets its own copies of both lists
		// rather than sharing them.
		this(basicInfo.uniformPath, basicInfo.language, basicInfo.text,
				basicInfo.filterDeletions, basicInfo.details);
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Getter. */
	public String getText() {
		return text;
	}

	/** Getter. */
	public UnmodifiableList<Deletion> getFilterDeletions() {
		return CollectionUtils.asUnmodifiable(filterDeletions);
	}

	/** Getter. */
	public UnmodifiableList<TokenElementDetailBase> getDetails() {
		return CollectionUtils.asUnmodifiable(details);
	}

	/**
	 * Returns the first detail found of the given class type, or null if there
	 * is none.
	 */
	public <T extends TokenElementDetailBase> T getFirstDetailOfType(Class<T> clazz) {
		// Scans in list order and also matches subclasses, so the earliest detail assignable to
		// clazz wins. The isInstance check guards the cast. Returns null when nothing matches.
		for (TokenElementDetailBase d : details) {
			if (clazz.isInstance(d)) {
				@SuppressWarnings("unchecked")
				T casted = (T) d;
				return casted;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}

}
