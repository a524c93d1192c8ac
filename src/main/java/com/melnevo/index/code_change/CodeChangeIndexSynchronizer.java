/*
 * Carries code change regions and method infos forward for one commit by matching the regions of
 * the previous version of each changed or deleted element to those of the current version. Regions
 * are built per method where the shallow parser supports the language, otherwise one per element;
 * together with regions left unmatched by earlier runs, they are kept in the unmatchedRegions
 * field that every step reads and updates. Matching runs in three passes (qualified name or origin
 * name, content hash, clone similarity), then a refactoring detector works on the results. The
 * last step writes change regions, method infos and the still unmatched regions back to their
 * indexes. Temporary data is kept per branch and only reset when the commit timestamp changes, so
 * repeated runs for the same timestamp build on each other.
 */
package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Fields are filled by the framework through the annotated fields and setters before process runs,
 * and process then uses them in a fixed order of steps.
 */
@ASolmeRioProcessor(description = "Updates the code change index based on changes in the content index. "
		+ "Matches all {@link ChangeRegion}s from the previous version to the change regions of the current version, "
		+ "indicated by {@link #commit}. Change regions are top level methods in most cases."
		+ "The {@link ChangeRegion}'s lastChanged attribute is also set, by testing the region for essential changes. "
		+ "Additionally the {@link MethodInfoIndex} is updated accordingly.")
public class CodeChangeIndexSynchronizer extends SolmeRioProcessorBase {

	/** Languages without parsed methods */
	public static final EnumSet<ELanguage> LANGUAGES_WITHOUT_METHODS = EnumSet.of(ELanguage.LINE,
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS, ELanguage.TEXT, ELanguage.XML, ELanguage.HANA_VIEW);

	/** Current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	/** Unmatched Regions */
	private UnmatchedRegions unmatchedRegions;

	/** Delta */
	private KeyDelta contentDelta;

	/** Old content index */
	private TokenElementIndex oldContentIndex;

	/** New content index */
	private TokenElementIndex newContentIndex;

	/** Old code change index */
	private CodeChangeIndex oldCodeChangeIndex;

	/** Code change index */
	private CodeChangeIndex newCodeChangeIndex;

	/** Old method info index */
	private MethodInfoIndex oldMethodInfoIndex;

	/** Method info index */
	private MethodInfoIndex newMethodInfoIndex;

	/** Index for temporarily storing data. */
	@ASolmeRioFieldParameter(parameter = "temporary-synchronizer-data", attribute = "rw-index", description = "Index "
			+ "used to temporarily store the renameDetector and unmatchedRegions.")
	public TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex;

	/** Index for temporarily storing clone detection data for unmatched regions */
	@ASolmeRioFieldParameter(parameter = "match-region-clones", attribute = "rw-index", description = "Index "
			+ "used to temporarily store chunks for clone detection in regions.")
	public MatchRegionCloneIndex matchRegionCloneIndex;

	/** Index for retrieving rename information */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "Index "
			+ "used to lookup rename information.")
	public ElementHistoryIndex historyIndex;

	/** Register new and prev stores */
	@ASolmeRioParameter(name = "code-change", minOccurrences = 1, maxOccurrences = 1, description = "Connection to "
			+ "the change index.")
	public void setCodeChangeIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The change index.") CodeChangeIndex codeChangeIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous change index.")
			CodeChangeIndex oldCodeChangeIndex) {
		// The current index is written in persistResults and also read there for entries from
		// earlier runs of the same commit; the previous index is only read, to restore last-change
		// timestamps of old regions.
		this.newCodeChangeIndex = codeChangeIndex;
		this.oldCodeChangeIndex = oldCodeChangeIndex;
	}

	/** Register new and prev stores */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing"
			+ " code changes into (both current and previous).")
	public void setContentStoreAndDelta(@ASolmeRioAttribute(name = "r-index", description = "The content index.")
			TokenElementIndex newContentIndex, @ASolmeRioAttribute(name = "r-prev-index", description = "The content index.")
			TokenElementIndex oldContentIndex, @ASolmeRioAttribute(name = "delta", description = "The delta.")
			KeyDelta delta) {
		// The new index yields the regions of the current version and the old index those of the
		// previous version; the delta decides which keys are processed at all.
		this.newContentIndex = newContentIndex;
		this.oldContentIndex = oldContentIndex;
		this.contentDelta = delta;
	}

	/** Register new and prev stores */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Connection to "
			+ "the method info index.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The method info index.") MethodInfoIndex methodInfoIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous method info index.")
			MethodInfoIndex oldMethodInfoIndex) {
		// The previous index is only consulted in createMethodInfoForNewRegion, to inherit
		// creation timestamp, predecessor and cross annotation keys.
		this.newMethodInfoIndex = methodInfoIndex;
		this.oldMethodInfoIndex = oldMethodInfoIndex;
	}

	@Override
	public Object process() throws SolmeRioException {
		// Clearing must come first so that regions of another timestamp are not loaded; matching
		// must come before refactoring detection, which loads content only for matched pairs;
		// persisting comes last because it reads the match state of both lists.
		clearTemporaryIndexesIfNeeded();
		loadAndUpdateUnmatchedRegions();
		matchRegions();
		detectRefactorings();
		persistResults();

		return null;
	}

	/**
	 * Clears the temporary indexes if the current commit's timestamp differs from the one stored in the
	 * temporary index.
	 */
	private void clearTemporaryIndexesIfNeeded() throws StorageException {
		// The stored timestamp belongs to the branch, so runs on different branches do not reset
		// each other.
		Long creationTimestamp = temporaryDataIndex.getCurrentTimestamp(commit.getBranchName());

		// Null means no data has been stored yet for the branch. If 1000 is stored and the commit
		// has timestamp 2000, both temporary indexes are cleared; if 2000 is stored, they are kept
		// and the earlier run's unmatched regions and clone chunks are reused.
		if (creationTimestamp == null || !creationTimestamp.equals(commit.getTimestamp())) {
			temporaryDataIndex.clear(commit.getBranchName());
			matchRegionCloneIndex.clear(commit.getBranchName());
		}
		temporaryDataIndex.setCurrentTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Loads the previous unmatched regions and updates them with the current changes */
	private void loadAndUpdateUnmatchedRegions() throws StorageException {
		temporaryDataIndex.setCurrentTimestamp(commit.getBranchName(), commit.getTimestamp());
		// The loaded object holds two lists, newRegions and oldRegions, which the steps below
		// append to and later mark as matched.
		unmatchedRegions = temporaryDataIndex.getUnmatchedRegions(commit.getBranchName());

		// For changed keys both the current and the previous version contribute regions; for
		// deleted keys only the previous one does.
		List<String> changedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedKeys.isEmpty()) {
			updateMatchedRegionsFromChangedKeys(changedKeys);
		}

		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (deletedKeys.isEmpty()) {
			return;
		}

		// Deleted elements exist only in the previous indexes; entries of both result lists are
		// paired by position with the deleted keys, and each old region takes its last-change
		// timestamp from the stored change regions.
		List<TokenElementInfo> elements = oldContentIndex.getValues(deletedKeys, true);
		List<ChangeRegions> changeRegions = oldCodeChangeIndex.getValues(deletedKeys);

		for (int i = 0; i < elements.size(); i++) {
			insertMatchRegions(elements.get(i), unmatchedRegions.oldRegions, changeRegions.get(i), null);
		}
	}

	/** Updates the unmatched regions according to the changed keys */
	private void updateMatchedRegionsFromChangedKeys(List<String> changedKeys) throws StorageException {
		// New regions get no stored change regions, so they keep the commit timestamp as their
		// last change; the origin path from the history index lets name matching link a region of
		// a moved or renamed file to its old path.
		List<TokenElementInfo> changedElementContents = newContentIndex.getValues(changedKeys, true);
		List<ElementHistoryEntry> changedHistoryEntries = historyIndex.getValues(changedKeys, true);

		for (int i = 0; i < changedElementContents.size(); i++) {
			insertMatchRegions(changedElementContents.get(i), unmatchedRegions.newRegions, null,
					changedHistoryEntries.get(i).getOriginPath());
		}

		// An added key has no previous version and yields null here, which the loop below skips.
		List<TokenElementInfo> oldElements = oldContentIndex.getValues(changedKeys);
		List<ChangeRegions> changeRegions = oldCodeChangeIndex.getValues(changedKeys);

		for (int i = 0; i < oldElements.size(); i++) {
			if (oldElements.get(i) != null) {
				insertMatchRegions(oldElements.get(i), unmatchedRegions.oldRegions, changeRegions.get(i), null);
			}
		}
	}

	/** Inserts match regions from the file with the given shallow entity into the list of regions */
	private void insertMatchRegions(TokenElementInfo element, List<MatchRegion> targetList,
			ChangeRegions changeRegions, String originPath) {
		// Languages the shallow parser does not support become a single region that covers the
		// whole element.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			targetList
					.add(fixTimestamp(new MatchRegion(commit.getTimestamp(), element, originPath), changeRegions));
			return;
		}

		// Returning true descends into non-method entities so that methods nested in them are
		// found, while returning false at a method keeps entities inside it from becoming regions
		// of their own. The traversal key pathToEntity is later used to find the entity again, so
		// it must be computed from the same list that getEntities returns.
		ShallowEntityTraversalUtils.traverseWithKey(getEntities(element), (pathToEntity, entity) -> {
			if (entity.getType() == EShallowEntityType.METHOD) {
				targetList.add(fixTimestamp(new MethodMatchRegion(commit.getTimestamp(), element, entity,
								pathToEntity, originPath, getLogger()),
						changeRegions));
				// Skip traversing into methods
				return false;
			}
			return true;
		});
	}

	/**
	 * Returns the shallow entities of the element: {@link TokenElementInfo#getShallowEntities()} for ABAP,
	 * {@link TokenElementInfo#getRawShallowEntities()} for all other languages.
	 */
	private static List<ShallowEntity> getEntities(TokenElementInfo element) {
		// The same choice is used in insertMatchRegions and loadShallowEntities, which keeps the
		// stored entity paths resolvable against the same list.
		if (element.getLanguage() == ELanguage.ABAP) {
			return element.getShallowEntities();
		} else {
			return element.getRawShallowEntities();
		}
	}

	/** Fixes the timestamp of a linked region. */
	private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
		// Changed regions are null for new versions; for old versions the last-change timestamp is
		// copied from the stored region that findRegion returns, so an untouched method keeps its
		// earlier timestamp.
		if (changeRegions != null) {
			ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
			matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
		}

		return matchRegion;
	}

	/** Matches all new and old regions with each other. */
	private void matchRegions() throws StorageException {
		// The passes go from exact to fuzzy, and each pass skips regions that an earlier pass
		// already matched.
		matchRegionsByPathAndName();
		matchRegionsByContentHash();
		matchRegionsBySimilarity();
	}

	/** Matches all new regions with all old regions with the same path and qualified name */
	private void matchRegionsByPathAndName() {
		// Keys are qualified names; if two unmatched new regions share a name, the later one
		// overwrites the earlier one and only it can be matched here.
		Map<String, MatchRegion> newRegions = new HashMap<>();
		Map<String, MatchRegion> newRegionsByOrigin = new HashMap<>();
		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}

			newRegions.put(newRegion.getQualifiedName(), newRegion);

			// Origin names come from the history origin path, so an old region under the previous
			// path can find its counterpart in a moved file.
			if (newRegion.hasOriginInformation()) {
				newRegionsByOrigin.put(newRegion.getOriginQualifiedName(), newRegion);
			}
		}

		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}

			// The exact name is tried first; the origin lookup below is only a fallback when there
			// is no usable name match.
			MatchRegion potentialMatch = newRegions.get(oldRegion.getQualifiedName());
			// A candidate that already reports a match, or whose kind differs from the old
			// region's, is not taken.
			if (potentialMatch != null && !potentialMatch.isMatched() && shouldMatch(oldRegion, potentialMatch)) {
				oldRegion.match(potentialMatch);
				continue;
			}

			MatchRegion potentialOriginMatch = newRegionsByOrigin.get(oldRegion.getQualifiedName());
			if (potentialOriginMatch != null && !potentialOriginMatch.isMatched() && shouldMatch(oldRegion,
					potentialOriginMatch)) {
				oldRegion.match(potentialOriginMatch);
			}
		}
	}

	/** Method regions cannot be matched with non-method regions. */
	private static boolean shouldMatch(MatchRegion region1, MatchRegion region2) {
		// XOR is true when exactly one of the two is a method region. For example, a method region
		// and a whole-element region give false, while two method regions or two whole-element
		// regions give true.
		return !(region1 instanceof MethodMatchRegion ^ region2 instanceof MethodMatchRegion);
	}

	/** Matches all new regions with all old regions with the same content hash */
	private void matchRegionsByContentHash() {
		Map<String, MatchRegion> newRegions = new HashMap<>();

		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}

			// This catches regions whose body is unchanged but whose name or path changed; for
			// equal hashes the last new region in the list wins.
			newRegions.put(newRegion.getContentHash(), newRegion);
		}

		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}

			MatchRegion potentialMatch = newRegions.get(oldRegion.getContentHash());
			if (potentialMatch != null && !potentialMatch.isMatched() && shouldMatch(oldRegion, potentialMatch)) {
				oldRegion.match(potentialMatch);
			}
		}
	}

	/** Matches all new regions with all old regions with the highest similarity */
	private void matchRegionsBySimilarity() throws StorageException {
		// Old regions are indexed by qualified name because the clone index answers with the name
		// of the best matching region.
		Map<String, MatchRegion> oldRegionsByName = new HashMap<>();

		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (oldRegion.isMatched()) {
				continue;
			}

			oldRegionsByName.put(oldRegion.getQualifiedName(), oldRegion);

			if (!oldRegion.hasContent()) {
				// We hope that we have clone chunk information for this region
				continue;
			}

			// Chunks are stored per branch and stay there until persistResults removes them for
			// old regions that got matched.
			matchRegionCloneIndex.insertRegion(commit.getBranchName(), oldRegion);
		}

		// With no unmatched old region left, there is nothing to compare against, so the content
		// of the new regions is not loaded.
		if (oldRegionsByName.isEmpty()) {
			return;
		}

		// Unmatched new regions need their content for the clone query; it is read from the
		// temporary index with isNew set to true.
		ensureRegionsHaveContent(CollectionUtils.filter(unmatchedRegions.newRegions, region -> !region.isMatched()),
				true);

		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (newRegion.isMatched()) {
				continue;
			}

			// Null means the clone index reports no old region for this new region.
			String oldRegionName = matchRegionCloneIndex.getBestMatchingRegionName(commit.getBranchName(), newRegion);
			if (oldRegionName == null) {
				continue;
			}

			MatchRegion oldRegion = oldRegionsByName.get(oldRegionName);
			// An old region that already reports a match is skipped, and method regions again pair
			// only with method regions.
			if (oldRegion != null && !oldRegion.isMatched() && shouldMatch(oldRegion, newRegion)) {
				newRegion.match(oldRegion);
			}
		}
	}

	/** Tries to detect renamings and moves of methods and files */
	private void detectRefactorings() throws StorageException {
		// The detector is stored per branch in the temporary index and written back at the end, so
		// its state carries over between runs of the same timestamp.
		RefactoringDetector refactoringDetector =
				temporaryDataIndex.getRefactoringDetector(commit.getBranchName());
		refactoringDetector.setLogger(getLogger());
		// This first call gets all new regions before their content and shallow entities are
		// ensured; the second call below runs after prepareRegionsForRefactoringDetection.
		refactoringDetector.detectRenamingsAndLoadChangedRegions(unmatchedRegions.newRegions);

		prepareRegionsForRefactoringDetection();

		refactoringDetector.detectRefactoringsAndAdjustLastChangeTimestamps(unmatchedRegions.newRegions);
		temporaryDataIndex.setRefactoringDetector(commit.getBranchName(), refactoringDetector);
	}

	/** Persists updated versions of {@link ChangeRegions}, {@link MethodInfo}s and the unmatched regions */
	private void persistResults() throws StorageException {
		// Matched old regions need no clone chunks any more; unmatched ones keep theirs for later
		// similarity queries.
		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (oldRegion.isMatched()) {
				matchRegionCloneIndex.removeRegion(commit.getBranchName(), oldRegion);
			}
		}

		// Change values for added, changed and matched paths are written before the deletions
		// below.
		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
		if (!newChangeValues.isEmpty()) {
			newCodeChangeIndex.setValues(newChangeValues);
		}

		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// New regions are added above, now we can delete the old ones
			newCodeChangeIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}

		// Method infos read the match state and last-change timestamps of the new regions, and
		// persistUnmatchedRegions must run last because it drops matched regions from the lists.
		persistMethodInfos();
		persistUnmatchedRegions();
	}

	/** Persists {@link MethodInfo}s for the new regions */
	private void persistMethodInfos() throws StorageException {
		// One container per uniform path collects the method infos of all regions of that file.
		Map<String, MethodInfoContainer> containersByUniformPath = new HashMap<>();

		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			// Regions of languages without methods and method regions without children get no
			// method info.
			if (hasLanguageWithoutMethods(newRegion) || isEmptyMethodRegion(newRegion)) {
				continue;
			}

			MethodInfo newMethodInfo = createMethodInfoForNewRegion(newRegion);
			MethodInfoContainer newContainer =
					new MethodInfoContainer(Collections.singletonMap(newRegion, newMethodInfo));
			// The first region of a path is inserted as is; each further region of the same path
			// is combined into it through MethodInfoContainer::merge.
			containersByUniformPath.merge(newRegion.getUniformPath(), newContainer, MethodInfoContainer::merge);
		}

		// Paths in this map are kept, and every other changed or deleted key is then removed from
		// the method info index.
		newMethodInfoIndex.setValues(new PairList<>(containersByUniformPath));
		removeDeletedMethodInfos(containersByUniformPath.keySet());
	}

	/** Creates a new {@link MethodInfo} for the given new method */
	private MethodInfo createMethodInfoForNewRegion(MatchRegion newRegion) throws StorageException {
		// Defaults for a region without a predecessor: created at this commit, no predecessor id,
		// a predecessor commit at timestamp 0 on the same branch, and no cross annotation keys.
		long creationTimestamp = commit.getTimestamp();
		String predecessorId = null;
		CommitDescriptor predecessorCommit = new CommitDescriptor(commit.getBranchName(), 0L);
		List<String> crossAnnotationKeys = new ArrayList<>();

		if (newRegion.isMatched()) {
			MatchRegion oldRegion = newRegion.getMatch();

			// When no old method info exists, the defaults stay even though the region is matched.
			MethodInfo oldMethodInfo = oldMethodInfoIndex.getMethodInfo(oldRegion.getUniformPath(), oldRegion);
			if (oldMethodInfo != null) {
				predecessorId = MethodInfoIndex.makeKeyFromPathAndRegion(oldRegion.getUniformPath(), oldRegion);
				predecessorCommit = oldMethodInfo.getLastInfoUpdateCommit();

				// The creation timestamp is inherited, so a method keeps its first-seen time
				// across matches by name, hash or similarity.
				creationTimestamp = oldMethodInfo.getCreationTimestamp();

				// Only for a region without a real change are the old cross annotation keys kept,
				// and the executed-method key of the old method is added to them.
				if (!isRealChange(newRegion)) {
					crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
					crossAnnotationKeys.add(ExecutedMethodIndex.makeKey(oldRegion.getUniformPath(),
							oldMethodInfo));
				}
			}
		}

		return new MethodInfo(newRegion.getSimpleName(), creationTimestamp,
				newRegion.getLastChangeTimestamp(), newRegion.getContentHash(),
				predecessorId, commit, predecessorCommit, crossAnnotationKeys);
	}

	/** Whether the new region was last changed in the current commit or later */
	private boolean isRealChange(MatchRegion newRegion) {
		// With commit timestamp 2000, a last change of 2000 counts as real, while a last change of
		// 1500 carried over from an old region does not.
		return newRegion.getLastChangeTimestamp() >= commit.getTimestamp();
	}

	/** Removes all deleted method infos */
	private void removeDeletedMethodInfos(Set<String> keysToKeep) throws StorageException {
		// For example, changed keys {A, B} with kept keys {A} plus deleted keys {C} give {B, C} to
		// remove.
		Set<String> keysToDelete = CollectionUtils.differenceSet(
				contentDelta.getAddedOrChangedKeysAsStrings(), keysToKeep);
		keysToDelete.addAll(contentDelta.getDeletedKeysAsStrings());

		newMethodInfoIndex.removeValues(new ArrayList<>(keysToDelete));
	}

	/** Whether the language of the region does not support methods */
	private static boolean hasLanguageWithoutMethods(MatchRegion region) {
		return LANGUAGES_WITHOUT_METHODS.contains(region.getLanguage());
	}

	/** Whether the region is a Method with no children */
	private static boolean isEmptyMethodRegion(MatchRegion region) {
		// The region's own hasChildren decides this, so only method regions are ever excluded
		// here.
		return region instanceof MethodMatchRegion && !((MethodMatchRegion) region).hasChildren();
	}

	/** Determines what {@link ChangeRegions} should be inserted or replaced in the change index */
	private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();

		// Paths of matched new regions are added because such regions may come from earlier runs
		// of the same timestamp and not appear in this delta.
		Set<String> updatePaths = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		ListMap<String, MatchRegion> byUniformPath = new ListMap<>();
		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (newRegion.isMatched()) {
				updatePaths.add(newRegion.getUniformPath());
			}

			// All new regions, matched or not, are grouped so that each path's change regions list
			// covers the whole file.
			byUniformPath.add(newRegion.getUniformPath(), newRegion);
		}

		Map<String, ChangeRegions> existingChangeRegions = fetchExistingChangeRegions(updatePaths);
		for (String path : updatePaths) {
			ChangeRegions changeRegions =
					createOrUpdateChangeRegions(existingChangeRegions.get(path), byUniformPath.getCollection(path));
			newChangeValues.add(path, changeRegions);
		}

		return newChangeValues;
	}

	/** Creates a new {@link ChangeRegions} if the old matchRegions are outdated, or updates the old one */
	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions, List<MatchRegion> newRegions) {
		if (newRegions == null) {
			newRegions = CollectionUtils.emptyList();
		}

		// An entry created at or after this commit's timestamp comes from an earlier run of the
		// same commit, so only its regions are replaced and the others are kept. Any older entry
		// is rebuilt from scratch with the commit timestamp and sorted.
		if (oldChangeRegions != null && oldChangeRegions.getCreationTimestamp() >= commit.getTimestamp()) {
			for (MatchRegion region : newRegions) {
				oldChangeRegions.replaceRegion(createChangeRegion(region));
			}
			return oldChangeRegions;
		}

		ChangeRegions result = new ChangeRegions(commit.getTimestamp());
		for (MatchRegion region : newRegions) {
			result.getRegions().add(createChangeRegion(region));
		}
		result.sortRegions();
		return result;
	}

	/** Creates a new {@link ChangeRegion} from the given {@link MatchRegion} */
	private static ChangeRegion createChangeRegion (MatchRegion region) {
		// For ABAP the offsets are mapped through the region's filter deletions with
		// getUnfilteredOffset, so the stored change region uses unfiltered offsets.
		int startOffset = region.getStart();
		int endOffset = region.getEnd();
		if (region.getLanguage() == ELanguage.ABAP) {
			StringOffsetTransformer transformer = new StringOffsetTransformer(region.getFilterDeletions());
			startOffset = transformer.getUnfilteredOffset(startOffset);
			endOffset = transformer.getUnfilteredOffset(endOffset);
		}

		return new ChangeRegion(startOffset, endOffset, region.getLastChangeTimestamp());
	}

	/** Gets the existing {@link ChangeRegions} for every path */
	private Map<String, ChangeRegions> fetchExistingChangeRegions(Set<String> paths) throws StorageException {
		List<String> pathsList = new ArrayList<>(paths);
		// Reading the current index lets entries written earlier for the same commit be found;
		// results are paired by position with pathsList, and nulls are left out of the map.
		List<ChangeRegions> existingChangeRegionsList = newCodeChangeIndex.getValues(pathsList);

		Map<String, ChangeRegions> existingChangeRegions = new HashMap<>();
		for (int i = 0; i < pathsList.size(); i++) {
			if (existingChangeRegionsList.get(i) != null) {
				existingChangeRegions.put(pathsList.get(i), existingChangeRegionsList.get(i));
			}
		}

		return existingChangeRegions;
	}

	/* Prepares regions for renaming and refactoring detection by loading their contents and shallow entities */
	private void prepareRegionsForRefactoringDetection() throws StorageException {
		// Only matched regions are passed; ensureRegionsHaveContent loads their matches from the
		// opposite side by flipping isNew.
		ensureRegionsHaveContent(CollectionUtils.filter(unmatchedRegions.newRegions, MatchRegion::isMatched), true);
		ensureRegionsHaveContent(CollectionUtils.filter(unmatchedRegions.oldRegions, MatchRegion::isMatched), false);

		// Entities of new regions come from the new content index and those of their old matches
		// from the old one; the second call swaps both.
		ensureMethodsHaveShallowEntities(unmatchedRegions.newRegions, newContentIndex, oldContentIndex);
		ensureMethodsHaveShallowEntities(unmatchedRegions.oldRegions, oldContentIndex, newContentIndex);
	}

	/**
	 * Makes sure that every matched region and its match has the region's content. If not, it is loaded from the
	 * index.
	 */
	private void ensureRegionsHaveContent(List<MatchRegion> regions, boolean isNew) throws StorageException {
		// The first list collects regions of the given side and is loaded with isNew, while the
		// second collects their matches and is loaded with the flipped flag.
		List<MatchRegion> incompleteNewRegions = new ArrayList<>();
		List<MatchRegion> incompleteOldRegions = new ArrayList<>();

		for (MatchRegion region : regions) {
			if (region.hasContent()) {
				continue;
			}

			incompleteNewRegions.add(region);

			// A match is only checked when the region itself lacked content, so a region with
			// content but a match without it is not queued here.
			if (region.isMatched() && !region.getMatch().hasContent()) {
				incompleteOldRegions.add(region.getMatch());
			}
		}

		loadRegionContent(incompleteNewRegions, isNew);
		loadRegionContent(incompleteOldRegions, !isNew);
	}

	/**
	 * Loads the contents from the index and sets them
	 */
	private void loadRegionContent(List<MatchRegion> incompleteRegions, boolean isNew) throws StorageException {
		if (incompleteRegions.isEmpty()) {
			return;
		}

		// The loaded contents are paired with the regions by position.
		List<MatchRegionContent> contents =
				temporaryDataIndex.getContentForRegions(commit.getBranchName(), incompleteRegions, isNew);

		for (int i = 0; i < incompleteRegions.size(); i++) {
			incompleteRegions.get(i).setContent(contents.get(i));
		}
	}

	/**
	 * Makes sure that every method match region and its match has the shallow entity. If not, it is
	 * loaded from the index.
	 */
	private static void ensureMethodsHaveShallowEntities(List<MatchRegion> regions,
			TokenElementIndex contentIndex, TokenElementIndex matchContentIndex)
			throws StorageException {
		List<MethodMatchRegion> incompleteMethods = new ArrayList<>();
		List<MethodMatchRegion> incompleteMatchedMethods = new ArrayList<>();

		for (MatchRegion region : regions) {
			// Only matched method regions are handled; the cast of the match below holds because
			// shouldMatch never pairs a method region with a non-method region.
			if (!region.isMatched() || !(region instanceof MethodMatchRegion)) {
				continue;
			}

			MethodMatchRegion method = (MethodMatchRegion) region;
			addMethodIfIncomplete(method, incompleteMethods);

			MethodMatchRegion matchedMethod = (MethodMatchRegion) method.getMatch();
			addMethodIfIncomplete(matchedMethod, incompleteMatchedMethods);
		}

		loadShallowEntities(contentIndex, incompleteMethods);
		loadShallowEntities(matchContentIndex, incompleteMatchedMethods);
	}

	/** Adds the method to the list if it has no entity set */
	private static void addMethodIfIncomplete(MethodMatchRegion method, List<MethodMatchRegion> incompleteMethods) {
		// A region with an entity path but no entity is queued for loading; one without a path is
		// left as it is.
		if (method.getContent().getPathToEntity() != null && method.getContent().getEntity() == null) {
			incompleteMethods.add(method);
		}
	}

	/** Loads the shallow entities for the incomplete methods from the index and sets them */
	private static void loadShallowEntities(TokenElementIndex contentIndex, List<MethodMatchRegion> incompleteMethods)
			throws StorageException {
		if (incompleteMethods.isEmpty()) {
			return;
		}

		// Distinct paths make each file load once; the loaded contents are paired by position with
		// this list.
		List<String> distinctUniformPaths =
				incompleteMethods.stream().map(MatchRegion::getUniformPath).distinct().collect(Collectors.toList());
		List<TokenElementInfo> contents = contentIndex.getValues(distinctUniformPaths);
		HashMap<String, List<ShallowEntity>> shallowEntitiesForUniformPath = new HashMap<>();
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			shallowEntitiesForUniformPath.put(distinctUniformPaths.get(i), getEntities(contents.get(i)));
		}

		for (MethodMatchRegion method : incompleteMethods) {
			MethodMatchRegionContent content = method.getContent();
			ShallowEntity entity = ShallowEntityTraversalUtils.getEntityFromListWithKey(
					shallowEntitiesForUniformPath.get(method.getUniformPath()), content.getPathToEntity());
			// The assertion fails if the stored path no longer resolves in the file version held
			// by the given index.
			CCSMAssert.isNotNull(entity,
					"Could not find entity " + content.getPathToEntity() + " in file " + method.getUniformPath());
			content.setEntity(entity);
		}
	}

	/** Persists the unmatched regions */
	private void persistUnmatchedRegions() throws StorageException {
		// Only regions that report shouldBePersisted have their content stored, with the flag
		// telling the new side from the old side.
		List<MatchRegion> newRegionsToPersist = CollectionUtils.filter(unmatchedRegions.newRegions, MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), newRegionsToPersist, true);

		List<MatchRegion> oldRegionsToPersist = CollectionUtils.filter(unmatchedRegions.oldRegions, MatchRegion::shouldBePersisted);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), oldRegionsToPersist, false);

		// Matched regions are dropped only now because all earlier steps still read them; what
		// remains is loaded again by the next run with the same timestamp.
		unmatchedRegions.removeMatchedRegions();
		temporaryDataIndex.setUnmatchedRegions(commit.getBranchName(), unmatchedRegions);
	}
}
