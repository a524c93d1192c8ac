package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Represents a region in the content of a file used for code matching */
public class MatchRegion extends ChangeRegion {

	private static final long serialVersionUID = 1L;

	protected static final String ENTIRE_FILE_ID = "entire file";

	/** The element's path as a uniform path. */
	private final String uniformPath;

	/**
	 * The element's original path (the path it had in the baseline store or on its
	 * source branch). May be <code>null</code> if the region has no origin
	 * information.
	 */
	private final String originPath;

	/** The language of the file this element belongs to */
	private final ELanguage language;

	/**
	 * The identifier that distinguishes this region from all other regions in the
	 * same file.
	 */
	protected String id;

	/**
	 * Hash of this region
	 */
	protected String contentHash;

	/** The {@link MatchRegion} on the other branch that this element matches. */
	protected transient MatchRegion match;

	/** The content of this region */
	protected transient MatchRegionContent content;

	/**
	 * Only the protected constructor sets this to true. Because the field is transient, a
	 * deserialized region reads false, which marks it as loaded from the store.
	 */
	private transient boolean wasNotLoadedFromStore = false;

	/**
	 * By default, do not attempt to re-save any matching region that already exists in the store.
	 * Sometimes, we still need to do so, for instance, when keeping matches across refactorings
	 */
	private transient boolean needsToBeSavedForRefactoringDetection = false;

	/**
	 * @see #getFilterDeletions()
	 */
	private final UnmodifiableList<Deletion> filterDeletions;

	/**
	 * @see #needsToBeSavedForRefactoringDetection
	 */
	public void setNeedsToBeSavedForRefactoringDetection(boolean needsToBeSavedForRefactoringDetection) {
		this.needsToBeSavedForRefactoringDetection = needsToBeSavedForRefactoringDetection;
	}

	/**
	 * Creates a new {@link MatchRegion} for the given offsets, taking path, language
	 * and filter deletions from the given element info.
	 */
	protected MatchRegion(int start, int end, long creationTimestamp, TokenElementInfo tokenElementInfo, String originPath) {
		super(start, end, creationTimestamp);
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.originPath = originPath;
		this.language = tokenElementInfo.getLanguage();
		this.filterDeletions = tokenElementInfo.getFilterDeletions();
		this.wasNotLoadedFromStore = true;
	}

	public UnmodifiableList<Deletion> getFilterDeletions() {
		return filterDeletions;
	}

	/**
	 * Creates a new {@link MatchRegion} with region from <code>
	 * (0, tokenElementInfo.getText().length() - 1)</code>.
	 */
	public MatchRegion(long creationTimestamp, TokenElementInfo tokenElementInfo, String originPath) {
		// The end offset is inclusive, so a 10-character text yields region (0, 9). An empty text
		// yields end -1.
		this(0, tokenElementInfo.getText().length() - 1, creationTimestamp, tokenElementInfo, originPath);
		// The shared constructor leaves id unset, so it is assigned here before the qualified name
		// or the hash is used.
		id = ENTIRE_FILE_ID;
		this.content = new MatchRegionContent(tokenElementInfo.getTokens(), tokenElementInfo.getLanguage());
		this.contentHash = content.calculateContentHash();
	}

	/**
	 * Returns the {@link #uniformPath}.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the simple name of this region. */
	public String getSimpleName() {
		return ENTIRE_FILE_ID;
	}

	/** Returns the parent name of this region. */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/**
	 * Returns a qualified name that identifies this element on one branch. The
	 * separator is {@link UniformPathUtils#SEPARATOR}.
	 */
	public String getQualifiedName() {
		return uniformPath + UniformPathUtils.SEPARATOR + id;
	}

	/**
	 * Returns the same as {@link #getQualifiedName()} but using the path in
	 * {@link #originPath}. If this {@link MatchRegion} has no origin information,
	 * an exception is thrown.
	 */
	public String getOriginQualifiedName() {
		// Fails through the assertion when the region has no origin path.
		CCSMAssert.isNotNull(originPath);
		return originPath + UniformPathUtils.SEPARATOR + id;
	}

	/** Whether this {@link MatchRegion} has origin information. */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/** @see #match */
	public boolean isMatched() {
		return match != null;
	}

	/** Makes the given elements match. Both elements have to be unmatched before. */
	public void match(MatchRegion matchRegion) {
		// The link is symmetric. Rematching an already matched region would leave its old partner
		// still pointing at it, so both sides must be free.
		CCSMAssert.isTrue(!isMatched() && !matchRegion.isMatched(), "Both regions must be unmatched!");
		this.match = matchRegion;
		matchRegion.match = this;
	}

	/** Returns the hash of this region */
	public String getContentHash() {
		return contentHash;
	}

	/** @see #content */
	public boolean hasContent() {
		return content != null;
	}

	/** Returns the {@link #content}. */
	public MatchRegionContent getContent() {
		return content;
	}

	/** Sets the {@link #content}. Existing content may not be replaced. */
	public void setContent(MatchRegionContent content) {
		// The whole-file constructor already sets content, so this applies only to regions created
		// without it or restored from the store, where the transient field is null.
		CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");
		this.content = content;
	}

	/** The {@link #match}'s last change timestamp. */
	public long getMatchesLastChangeTimestamp() {
		// Only valid on matched regions.
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** Returns the {@link #match}. */
	public MatchRegion getMatch() {
		return match;
	}

	/**
	 * Checks if this {@link MatchRegion} has moved.
	 *
	 * @return If this {@link MatchRegion} is not matched return
	 *         <code>true</code> (it is new ergo it has moved). Else return true if
	 *         the start, end, path or origin path differ from the match's.
	 */
	public boolean hasMoved() {
		/* If no match is set, this method is new. */
		if (!isMatched()) {
			return true;
		}
		// Compares offsets, path and origin path with the partner. Any single difference counts as
		// moved.
		return getEnd() != match.getEnd() || getStart() != match.getStart()
				|| !Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
	}

	/**
	 * A region is persisted only if it has content and was created in this run, not loaded. It
	 * must also be either unmatched or flagged for refactoring detection.
	 */
	public boolean shouldBePersisted() {
		if (!hasContent()) {
			return false;
		}
		if (!wasNotLoadedFromStore) {
			return false;
		}
		return !isMatched() || needsToBeSavedForRefactoringDetection;
	}

	public ELanguage getLanguage() {
		return language;
	}
}
