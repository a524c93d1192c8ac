package com.melnevo.service.external.input;

import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Representation of a non code entry as received by the Melnevo service add-non-code-metrics.
 */
public class NonCodeMetricsEntry {

	/** Uniform path of the file */
	private String path;

	/** Content that has been subject to analysis */
	@Nullable
	private String content;

	/** Count of analyzed artifacts/artifact chunks in the path */
	@Nullable
	private Integer count;

	/** Aggregated assessment as traffic light based counts */
	@Nullable
	private Map<ETrafficLightColor, Integer> assessment;

	/** Time used for analyzing content */
	@Nullable
	private Double time;

	/**
	 * Empty constructor
	 */
	public NonCodeMetricsEntry() {
	}

	/**
	 * Creates an entry with the given path, content and time
	 */
	public NonCodeMetricsEntry(String path, String content, Double seconds) {
		// Count and assessment stay null and are resolved by their getters.
		this.path = path;
		this.content = content;
		time = seconds;
	}

	/**
	 * Returns the analyzed content
	 */
	public String getContent() {
		// A missing content becomes "".
		return StringUtils.emptyIfNull(content);
	}

	/**
	 * Returns the number of chunks that have been analyzed
	 */
	public Integer getCount() {
		return count;
	}

	/**
	 * Returns the assessment entries
	 */
	public Assessment getAssessment() {
		// A new Assessment is built on each call. A null map yields an empty assessment.
		Assessment realAssessment = new Assessment();
		if (assessment == null) {
			return realAssessment;
		}
		for (Map.Entry<ETrafficLightColor, Integer> entry : assessment.entrySet()) {
			realAssessment.add(entry.getKey(), entry.getValue());
		}
		return realAssessment;
	}

	/**
	 * Returns the amount of time used for analyzing the given content
	 */
	public Double getTime() {
		if (time == null) {
			// A missing time counts as zero seconds.
			return Double.valueOf(0d);
		}
		return time;
	}

	/**
	 * Returns a prefixed version of the path
	 */
	public String getUniformPath() {
		// Joins PROCESS_PATH_PREFIX with the stored path. No getter returns the path without the
		// prefix.
		return FileSystemUtils.concatenatePaths(ExternalProcessStepInfo.PROCESS_PATH_PREFIX, path);
	}

}
