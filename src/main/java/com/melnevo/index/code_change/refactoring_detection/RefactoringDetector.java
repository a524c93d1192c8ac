package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Detects if a change between a {@link MatchRegion} and its matching old
 * {@link MatchRegion} is only a refactoring (and the regions are therefore
 * effectively the same) or not.
 */
public class RefactoringDetector implements Serializable {

	/** The unique number for this class, that is used during deserialization. */
	private static final long serialVersionUID = 641694698987822245L;

	/** The current analysis timestamp. */
	private final long timestamp;

	/** The rename detector that is used by the specific Refactoring detectors. */
	private final RenameDetector renameDetector;

	/**
	 * The {@link MatchRegion}s that were not detected as refactoring yet. If they
	 * were not detected as refactoring because there were no renamings at the time,
	 * and there are new renamings detected now, they will be detected as
	 * refactorings during the next snapshot.
	 * 
	 * The first MatchRegion is the {@link MatchRegion#getMatch() match} and the
	 * second its new {@link MatchRegion}.
	 */
	private final PairList<MatchRegion, MatchRegion> changedRegions;

	/** SolmeRio logger */
	private transient ISolmeRioLogger logger;

	/**
	 * Generates a new {@link RefactoringDetector} object, that will be used to
	 * detect refactorings with help from the {@link RenameDetector} which will be
	 * initialized by this method.
	 *
	 * @param currentAnalysisTimestamp The timestamp of this snapshot.
	 */
	public RefactoringDetector(long currentAnalysisTimestamp) {
		timestamp = currentAnalysisTimestamp;
		// The rename detector and changedRegions are serialized with this object, so renamings and
		// pending regions carry over to later snapshots.
		renameDetector = new RenameDetector();

		changedRegions = new PairList<>();
	}

	/**
	 * Runs the detection for renamings on the specified {@link MatchRegion}s. If
	 * new renamings were detected, the {@link MatchRegion}s that were previously
	 * detected as changed are added to the given list again, so that they can be
	 * analyzed for refactorings with the new renaming information.
	 * 
	 * @param regions List of currently processed {@link MatchRegion}s. The
	 *                previously changed {@link MatchRegion}s are added to it.
	 */
	public void detectRenamingsAndLoadChangedRegions(List<MatchRegion> regions) {
		// Renamings detected now can turn earlier essential changes into refactorings. The regions
		// held back as changed are therefore queued for another check.
		boolean newRenamingsDetected = renameDetector.detectRenames(regions);
		if (newRenamingsDetected) {
			// popAllChangedRegions empties changedRegions. Any region still found changed is added
			// back during the refactoring pass.
			regions.addAll(popAllChangedRegions());
		}
	}

	/**
	 * Runs the detection for refactorings in the given matched {@link MatchRegion}s
	 * and adjusts their last change timestamps. Regions with essential changes get
	 * the current timestamp and are remembered in {@link #changedRegions}; all
	 * others keep the last change timestamp of their match.
	 * 
	 * @param newRegions a List containing the new Regions with serialized region
	 *                   contents.
	 */
	public void detectRefactoringsAndAdjustLastChangeTimestamps(List<MatchRegion> newRegions) {
		for (MatchRegion newRegion : newRegions) {
			// Unmatched regions are skipped and keep their current timestamp.
			if (newRegion.isMatched()) {
				long changeTimestamp;

				if (isChangedRegion(newRegion)) {
					changeTimestamp = timestamp;
					changedRegions.add(newRegion.getMatch(), newRegion);

					// Both sides are flagged for saving, so their content is still available if
					// the region is re-checked after new renamings.
					newRegion.setNeedsToBeSavedForRefactoringDetection(true);
					newRegion.getMatch().setNeedsToBeSavedForRefactoringDetection(true);
				} else {
					// A change made only of refactorings inherits the match's timestamp, so it
					// does not count as a change.
					changeTimestamp = newRegion.getLastChangeTimestampOfMatch();
				}

				newRegion.setLastChangeTimestamp(changeTimestamp);
			}
		}
	}

	/**
	 * Returns all changed {@link MatchRegion}s, that have already been analyzed,
	 * because of missing renaming information, but can now be analyzed for
	 * refactorings, because the previous analysis detected there were some
	 * renamings that were detected during the more recent analysis within the
	 * {@link RenameDetector}.
	 * 
	 * It also matches each returned {@link MatchRegion} with its stored match again
	 * and clears the {@link #changedRegions}.
	 * 
	 * @return all changed {@link MatchRegion}s, that have already been
	 *         analyzed because of missing renaming information, but can now be
	 *         analyzed for refactorings.
	 */
	private List<MatchRegion> popAllChangedRegions() {
		List<MatchRegion> list = new ArrayList<>();
		for (int i = 0; i < changedRegions.size(); i++) {
			MatchRegion newRegion = changedRegions.getSecond(i);
			// Restores the pairing recorded when the region was marked as changed.
			newRegion.match(changedRegions.getFirst(i));

			list.add(newRegion);
		}
		changedRegions.clear();
		return list;
	}

	/**
	 * Returns true, if the specified {@link MatchRegion} has some essential changes
	 * (within it's serialized content); Otherwise false, if the specified
	 * {@link MatchRegion} has only refactoring changes.
	 * 
	 * By refactoring all it's changes included within itself and therefore will be
	 * ignored.
	 * <p>
	 * All cases with changes in between will not be covered (which may include
	 * refactorings). Therefore the last change date will be also preserved for
	 * further analysis.
	 * 
	 * @param region The {@link MatchRegion}.
	 * @return <code>true</code> if the specified {@link MatchRegion} has some
	 *         essential changes; Otherwise <code>false</code> if it has only
	 *         refactoring changes.
	 */
	private boolean isChangedRegion(MatchRegion region) {
		CCSMAssert.isTrue(region.hasContent() && region.getMatch().hasContent(),
				"Region must have content to investigate changes!");

		// Equal content hashes count as unchanged. The exception is two methods whose parameter
		// hashes differ; those still go through the strategy check.
		if (!isChangedRegionHash(region)) {
			// ignore cases with changes in between, as this may also include refactorings
			if (!(region instanceof MethodMatchRegion) || !(region.getMatch() instanceof MethodMatchRegion)) {
				return false;
			}
			if (!isChangedMethodParameterHash((MethodMatchRegion) region)) {
				return false;
			}
		}

		// A new strategy is created per region for the region's language. All strategies share
		// this object's rename detector.
		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy = RefactoringDetectorStrategyFactory
				.createRefactoringDetectorStrategy(region.getContent().getLanguage(), renameDetector, logger);

		if (refactoringDetectorStrategy instanceof IMethodRefactoringDetectorStrategy) {
			return !((IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy)
					.containsRefactoringsOnly((MethodMatchRegion) region);
		} else if (refactoringDetectorStrategy instanceof IRegionRefactoringDetectorStrategy) {
			return !((IRegionRefactoringDetectorStrategy) refactoringDetectorStrategy).containsRefactoringsOnly(region);
		} else {
			// The return only satisfies the compiler after the failed assertion.
			CCSMAssert.fail("Unknown implementation of IRefactoringDetectorStrategy!");
			return false;
		}
	}

	/**
	 * Returns true, if the parameter hash and therefore the method itself has
	 * changed.
	 */
	private static boolean isChangedMethodParameterHash(MethodMatchRegion region) {
		MethodMatchRegion match = (MethodMatchRegion) region.getMatch();
		// A parameter hash change caused by an ABAP exporter upgrade is not treated as a method
		// change.
		if (isAbapExporterUpgrade(region, match)) {
			// ignore these changes
			return false;
		}

		return !region.getParameterHash().equals(match.getParameterHash());
	}

	/**
	 * Checks, whether an old {@link MethodMatchRegion} (the specified <b>oldRegion</b>) has only
	 * changes in its parameter hash that were caused by an update of the ABAP exporter, i.e.
	 * both regions are ABAP functions and the old function start tokens are
	 * <code>FUNCTION IDENTIFIER DOT</code>. For these cases <code>true</code> will be returned.
	 */
	private static boolean isAbapExporterUpgrade(MethodMatchRegion newRegion, MethodMatchRegion oldRegion) {
		// Only the new region's language is checked.
		if (newRegion.getLanguage() != ELanguage.ABAP) {
			return false;
		}

		ShallowEntity oldEntity = oldRegion.getContent().getEntity();
		ShallowEntity newEntity = newRegion.getContent().getEntity();

		if (oldEntity.getSubtype().equals("function") && newEntity.getSubtype().equals("function")) {
			List<IToken> oldFunctionTokens = oldRegion.getContent().getEntity().ownStartTokens();

			// Only the old entity's start tokens are tested against FUNCTION, IDENTIFIER, DOT.
			return TokenStreamUtils.hasTypes(oldFunctionTokens,
					new ETokenType[] { ETokenType.FUNCTION, ETokenType.IDENTIFIER, ETokenType.DOT });
		} else {
			return false;
		}
	}

	/** Checks whether the content hashes of the region and its match differ. */
	private static boolean isChangedRegionHash(MatchRegion region) {
		return !region.getContentHash().equals(region.getMatch().getContentHash());
	}

	/** Sets the given logger. */
	public void setLogger(ISolmeRioLogger logger) {
		// The logger is transient, so it is null after deserialization until this is called again.
		this.logger = logger;
	}
}
