package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A region (i.e. method) that can be matched, but may not be. Consider old and
 * new counterpart when persisting, i.e modifying content.
 */
public class MatchRegion extends ChangeRegion {

    private static final long serialVersionUID = 1L;

    /**
     * The id used for entire file regions, which can be thought of as the
     * virtual region spanning the whole file.
     */
    protected final static String ENTIRE_FILE_ID = "entire file";

    /** The uniform path of the file this region belongs to. */
    private final String uniformPath;

    /**
     * The path from which this region originates. This might be different from
     * the {@link #uniformPath} if for example a file moved and thus this region
     * now belongs to another path than it originally did.
     */
    private final String originPath;

    /** The language of the origin file of this region. */
    private final ELanguage language;

    /**
     * To uniquely identify this method in the scope of the file.
     * 
     * @see MethodMatchRegion#getIdFromEntity
     */
    protected String id;

    /** Content hash used for quick matching. */
    protected String contentHash;

    /**
     * The corresponding region that this region has been matched to. May be
     * <code>null</code> if no corresponding region is identified (yet, in case
     * of region matching).
     * 
     * This is transient because it is not serialized with the region.
     */
    protected transient MatchRegion match;

    /**
     * Whether this region is old or new. Transient because it isn't persisted
     */
    private transient boolean wasNotLoadedFromStore = false;

    /**
     * Whether this region should be saved for refactoring detection.
     * False by default.
     */
    private transient boolean needsToBeSavedForRefactoringDetection = false;

    /**
     * The filter deletions of the file at the time this region was created.
     */
    private final UnmodifiableList<Deletion> filterDeletions;

    /**
     * The fine-grained content of the region. May be <code>null</code> if not
     * loaded.
     */
    protected transient MatchRegionContent content;

    /**
     * Sets whether this region should be persisted even if it is matched, so it
     * is available for refactoring detection.
     */
    public void setNeedsToBeSavedForRefactoringDetection(boolean needsToBeSavedForRefactoringDetection) {
        // The flag is transient, so it is never stored with the region and reads back as false.
        this.needsToBeSavedForRefactoringDetection = needsToBeSavedForRefactoringDetection;
    }

    /** Constructor for subclass use. */
    protected MatchRegion(int start, int end, long timestamp, TokenElementInfo elementInfo, String originPath) {
        super(start, end, timestamp);
        this.uniformPath = elementInfo.getUniformPath();
        this.originPath = originPath;
        this.language = elementInfo.getLanguage();
        this.filterDeletions = elementInfo.getFilterDeletions();

        // Regions rebuilt by deserialization skip the constructors, so this transient flag stays
        // false for them and shouldBePersisted() rejects them.
        this.wasNotLoadedFromStore = true;
    }

    public UnmodifiableList<Deletion> getFilterDeletions() {
        return filterDeletions;
    }

    /** Construct dummy region representing the entire file */
    public MatchRegion(long timestamp, TokenElementInfo elementInfo, String originPath) {
        // The end offset is inclusive, e.g. a text of 100 characters gives the region 0 to 99.
        this(0, elementInfo.getText().length() - 1, timestamp, elementInfo, originPath);

        // The delegated constructor leaves id and content unset, so the entire-file region fills
        // them in here.
        this.id = ENTIRE_FILE_ID;
        this.content = new MatchRegionContent(elementInfo.getTokens(), elementInfo.getLanguage());
        // Must come after the content is assigned, because the hash is calculated from it.
        this.contentHash = content.calculateContentHash();
    }

    public String getUniformPath() {
        return uniformPath;
    }

    /**
     * The simple name used for display. Should be short but meaningful.
     * Currently the signature for method regions.
     */
    public String getSimpleName() {
        return ENTIRE_FILE_ID;
    }

    /** The parent namespace of this region */
    public String getParentName() {
        // For file regions the parent namespace is just the virtual whole file
        // region, which is equivalent to getSimpleName()
        return ENTIRE_FILE_ID;
    }

    /** The full qualified name of this method */
    public String getQualifiedName() {
        // The result is built from the current path, so it changes when the file moves; use
        // getOriginQualifiedName() for the name at creation time.
        return uniformPath + UniformPathUtils.SEPARATOR + id;
    }

    /** The full qualified name of this method at the time of its creation */
    public String getOriginQualifiedName() {
        // The origin path may be null; check hasOriginInformation() before calling this.
        CCSMAssert.isNotNull(this.originPath);

        return originPath + UniformPathUtils.SEPARATOR + id;
    }

    public boolean hasOriginInformation() {
        return originPath != null;
    }

    /** Whether this region is matched to another region. */
    public boolean isMatched() {
        return match != null;
    }

    /** Match this with another method. */
    public void match(MatchRegion other) {
        // Calling this again on an already matched region, even with the same partner, fails this
        // assertion.
        CCSMAssert.isTrue(!isMatched() && !other.isMatched(), "Both regions must be unmatched!");
        // Both sides are linked so that isMatched() and getMatch() agree on either region.
        this.match = other;
        other.match = this;
    }

    /** Get the content hash for this region */
    public String getContentHash() {
        return contentHash;
    }

    /** Whether this region has content assigned. */
    public boolean hasContent() {
        return content != null;
    }

    /**
     * Get access to the fine-grained content of the method.
     *
     * @return Returns the content, or <code>null</code> if not loaded.
     */
    public MatchRegionContent getContent() {
        return content;
    }

    /**
     * Assign a content. May only be used if no content is assigned yet.
     */
    public void setContent(MatchRegionContent content) {
        // If we used this to replace existing content, some calculations like
        // statement hashes could become invalid
        CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");

        this.content = content;
    }

    /**
     * Gets the time the other method was last changed. NOTE: Only to be called
     * if a match was found and thus the match reference exists.
     */
    public long getLastChangeTimestampOfMatch() {
        // Only valid after match() has linked a partner.
        CCSMAssert.isNotNull(match);

        return match.getLastChangeTimestamp();
    }

    public MatchRegion getMatch() {
        return match;
    }

    /** Whether this region has moved in between commits. */
    public boolean hasMoved() {
        if (!isMatched()) {
            // we cannot know whether it has moved, assume the worst
            return true;
        }

        // Only offsets and paths are compared, not content. Objects.equals is used because
        // originPath may be null.
        return getEnd() != match.getEnd() || getStart() != match.getStart()
                || !Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
    }

    /**
     * Whether this region should be persisted. This is the case if new, has
     * content and is either unmatched or needed for refactoring detection.
     */
    public boolean shouldBePersisted() {
        // The checks run in this order: without content there is nothing to store, and regions
        // read from the store are never written back, even when unmatched.
        if (!hasContent()) {
            return false;
        }

        if (!wasNotLoadedFromStore) {
            return false;
        }

        // A matched region is kept only when it was flagged for refactoring detection.
        return !isMatched() || needsToBeSavedForRefactoringDetection;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
