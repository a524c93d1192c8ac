package com.melnevo.service.audit;

/** The keys of the texts that the audit exports write, translated by {@link EAuditExportLanguage}. */
public enum EAuditMessageKey {

	/** Label of the project that holds the application code. */
	APPLICATION_PROJECT,

	/** Label of the project that holds the test code. */
	TEST_PROJECT,

	/** Label of the project that holds the application and the test code. */
	ALL_PROJECT,

	/** Heading of the column of the metric (option) names. */
	METRIC,

	/** Heading of the column of the configured thresholds (option values). */
	THRESHOLD;
}
