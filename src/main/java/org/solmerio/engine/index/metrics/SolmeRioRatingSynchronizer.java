package org.solmerio.engine.index.metrics;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.assessment.PartitionedRating;
import org.solmerio.lib.commons.assessment.Rating;
import org.solmerio.lib.commons.assessment.RatingPartition;
import org.solmerio.lib.commons.assessment.external.ExternalRatingTableException;
import org.solmerio.lib.commons.assessment.external.IRatingTableFileAccessor;
import org.solmerio.lib.commons.assessment.partition.PartitioningException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the SolmeRio "rating" metric. Assessments are determined from
 * single or partitioned SolmeRio ratings and written into the metrics index.
 */
@ASolmeRioProcessor(description = "Synchronizes the SolmeRio rating metric")
public class SolmeRioRatingSynchronizer extends ContentIndexInputProcessorBase {

	/** Key of the rating metric in the {@link #metricsIndex}. */
	private static final String METRIC_INDEX_PARTITION = "rating";

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index.", optional = false)
	public MetricsIndex metricsIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Stale ratings of deleted elements are dropped first. This is independent of the values
		// written below, which cover only added or changed keys.
		metricsIndex.removeEntries(
				contentDelta.getDeletedKeysAsStrings(), METRIC_INDEX_PARTITION);

		PairList<String, Assessment> values = new PairList<String, Assessment>();
		List<String> addedOrChangedKeys = contentDelta
				.getAddedOrChangedKeysAsStrings();
		// The loop indexes both lists with the same i, so the values must come back in the same
		// order and size as addedOrChangedKeys.
		List<TokenElementInfo> tokenElements = contentIndex
				.getValues(addedOrChangedKeys);
		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			values.add(addedOrChangedKeys.get(i), determineAssessment(tokenElement
					.getText(), TokenElementIndexDeltaScope
					.convertToElement(tokenElement)));
		}
		// All new ratings are written in one call after the loop, not one per element.
		metricsIndex.setValues(values, METRIC_INDEX_PARTITION);

		return null;
	}

	/**
	 * Determines the assessment for the SolmeRio rating metric of an element for
	 * the given file. Supports both single and partitioned SolmeRio rating
	 * digests.
	 */
	public static Assessment determineAssessment(String content,
			ITextElement element) {
		// A non-null stored rating marks a single rating digest. Only otherwise is the content
		// parsed as a partitioned rating.
		Rating rating = new Rating(content);
		if (rating.getStoredRating() != null) {
			return singleFileAssessment(content, rating.getRating());
		}

		try {
			return partitionedAssessment(content, element);
		} catch (PartitioningException e) {
			return singleFileAssessment(content, ETrafficLightColor.RED);
		} catch (ExternalRatingTableException e) {
			return singleFileAssessment(content, ETrafficLightColor.RED);
		}
	}

	/** Create an assessment from a partitioned rating. */
	private static Assessment partitionedAssessment(String content,
			ITextElement element) throws PartitioningException,
			ExternalRatingTableException {
		Assessment assessment = new Assessment();
		PartitionedRating partitionedRating = new PartitionedRating(content,
				new ElementResolver(element));
		for (RatingPartition partition : partitionedRating.getPartitions()) {
			// Line bounds are inclusive, so a partition from line 3 to line 7 adds a weight of 5.
			int length = partition.getEndLine() - partition.getStartLine() + 1;
			assessment.add(partition.getRating(), length);
		}
		return assessment;
	}

	/** Creates an assessment for a single rating file. */
	private static Assessment singleFileAssessment(String content, ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		// The weight is the number of lines. For example, content with 3 lines adds 3 units of the
		// given color.
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}

	/** Implementation of {@link IRatingTableFileAccessor} */
	private static class ElementResolver implements IRatingTableFileAccessor {

		/** {@link ITextElement} used to resolve relative paths. */
		private final ITextElement element;

		/** Creates a resolver for the given element. */
		public ElementResolver(ITextElement element) {
			this.element = element;
		}

		/** {@inheritDoc} */
		@Override
		public String getFilePath() {
			return element.getUniformPath();
		}

		/** {@inheritDoc} */
		@Override
		public String getRelativeFileContent(String relativePath) {
			try {
				IContentAccessor accessor = element
						.createRelativeAccessor(relativePath);

				return StringUtils.bytesToString(accessor.getContent());
			} catch (SolmeRioException e) {
				// If the relative file cannot be accessed, null is returned instead of an
				// exception.
				return null;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void setRelativeFileContent(String relativePath, String content) {
			// not implemented
		}
	}
}
