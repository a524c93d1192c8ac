/*
 * Registers review metrics for a project. When a project is configured, it always creates the
 * review indexes and the repository indexes. It adds a ReviewMetricsSynchronizer trigger only when
 * at least one of the two metrics is enabled, and adds schema entries for each enabled metric. The
 * two MetricDescriptor fields are shared state: configureProject reads their enablement, and
 * registerQualityIndicators publishes both of them as the "Reviews" analysis group. Each metric
 * becomes a pair of schema entries: a hidden counter set and a visible number built from that set.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.reviews.crucible.ExternalReviewIndex;
import com.melnevo.index.reviews.crucible.FileInRevisionIndex;
import com.melnevo.index.reviews.crucible.ReviewIndex;
import com.melnevo.index.reviews.crucible.ReviewMetricsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Configuration for review metrics generation.
 */
public class ReviewConfiguration extends AnalysisConfigurationBase {

	private static final String MISSING_REVIEW_REVISIONS_NAME = "Missing Review Revisions";

	private static final String MISSING_REVIEW_REVISIONS_DESCRIPTION = "The revisions where at least one file is not reviewed";

	private static final String OPEN_REVIEW_IDS_NAME = "Open Review IDs";

	private static final String OPEN_REVIEW_IDS_DESCRIPTION = "The reviews that are not closed";

	private static final String MISSING_REVIEWS_NAME = "Missing Reviews";

	private static final String MISSING_REVIEWS_DESCRIPTION = "The number of revisions (commits) where at least one file is not reviewed";

	private static final String OPEN_REVIEWS_NAME = "Open Reviews";

	private static final String OPEN_REVIEWS_DESCRIPTION = "The number of open reviews over all file revisions";

	private static final String ANALYSIS_GROUP_DESCRIPTOR_NAME = "Reviews";

	/**
	 * Its enablement decides whether configureProject adds the missing-reviews schema entries. It
	 * is also always part of the Reviews group.
	 */
	private final MetricDescriptor missingReviewsMetric = new MetricDescriptor(MISSING_REVIEWS_NAME,
			MISSING_REVIEWS_DESCRIPTION, false);
	private final MetricDescriptor openReviewsMetric = new MetricDescriptor(OPEN_REVIEWS_NAME,
			OPEN_REVIEWS_DESCRIPTION, false);

	/** C'Tor */
	public ReviewConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Indexes are created first and whatever the metric enablement is, so a project with both
		// metrics disabled still gets all five indexes.
		createIndexes(proxy);

		// Both flags are read once, so the trigger decision and the schema additions below see the
		// same values.
		boolean missingReviewsMetricEnabled = missingReviewsMetric.isMetricEnabled();
		boolean openReviewsMetricEnabled = openReviewsMetric.isMetricEnabled();
		if (missingReviewsMetricEnabled || openReviewsMetricEnabled) {
			// A single trigger is created even when both metrics are enabled. No trigger is
			// created when neither is enabled.
			proxy.createTrigger(new TriggerBuilder(ReviewMetricsSynchronizer.class));
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		if (missingReviewsMetricEnabled) {
			addMissingReviewsMetric(schema);
		}
		if (openReviewsMetricEnabled) {
			addOpenReviewsMetric(schema);
		}
	}

	@SuppressWarnings("javadoc")
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		proxy.createProjectIndex(ExternalReviewIndex.class);
		proxy.createProjectIndex(ReviewIndex.class);
		proxy.createProjectIndex(FileInRevisionIndex.class);

		// These two get explicit names, which separates them from other instances of the same
		// index classes created under other names.
		proxy.createProjectIndex(RepositoryChangeIndex.class, "external-review-changes");
		proxy.createProjectIndex(CommitTreeIndex.class, "external-review-commit-tree");
	}

	/** Adds the "Missing Reviews" metric */
	private static void addMissingReviewsMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {

		// metric definition
		schema.addMetric("missing-reviews", schema.createMetricIndexSource("missing-reviews"),
				MISSING_REVIEW_REVISIONS_NAME, MISSING_REVIEW_REVISIONS_DESCRIPTION, EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION, EMetricProperty.HIDDEN);
		// The visible number reads from the hidden "missing-reviews" counter set built just above,
		// so the hidden entry must exist for it. The set aggregates by union and the number by
		// sum. For example, a set holding three revisions yields 3.
		schema.addMetric("missing-reviews-number",
				schema.createCounterSetKeySizeMetricSource("missing-reviews"), MISSING_REVIEWS_NAME,
				MISSING_REVIEWS_DESCRIPTION, EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/** Adds the "Open Reviews" metric */
	private static void addOpenReviewsMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {

		// metric definition
		schema.addMetric("open-reviews", schema.createMetricIndexSource("open-reviews"),
				OPEN_REVIEW_IDS_NAME, OPEN_REVIEW_IDS_DESCRIPTION, EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION, EMetricProperty.HIDDEN);
		// Same pairing as the missing-reviews metric: a hidden union-aggregated set of review ids
		// and a summed number derived from the "open-reviews" set.
		schema.addMetric("open-reviews-number",
				schema.createCounterSetKeySizeMetricSource("open-reviews"), OPEN_REVIEWS_NAME,
				OPEN_REVIEWS_DESCRIPTION, EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Both descriptors are registered whatever the languages, tools or current enablement are.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(ANALYSIS_GROUP_DESCRIPTOR_NAME,
				missingReviewsMetric, openReviewsMetric);

		template.registerAnalysisGroup(group);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

}
