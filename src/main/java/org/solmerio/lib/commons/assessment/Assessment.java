package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** An assessment: how often each traffic light color occurs. */
public class Assessment implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The frequencies, indexed by the ordinal of the color. */
	private final int[] frequencies = new int[ETrafficLightColor.values().length];

	/** Constructor for an empty assessment. */
	public Assessment() {
		// empty
	}

	/** Constructor for an assessment with one occurrence of the color. */
	public Assessment(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the given number of occurrences of the color. */
	public void add(ETrafficLightColor color, int count) {
		frequencies[color.ordinal()] += count;
	}

	/** Returns how often the color occurs. */
	public int getColorFrequency(ETrafficLightColor color) {
		return frequencies[color.ordinal()];
	}

	/** Returns the number of all occurrences. */
	public int getSize() {
		return Arrays.stream(frequencies).sum();
	}

	/**
	 * Returns the most frequent color; of equally frequent colors the worse
	 * one. An empty assessment is {@link ETrafficLightColor#UNKNOWN}.
	 */
	public ETrafficLightColor getMostFrequentColor() {
		ETrafficLightColor result = ETrafficLightColor.UNKNOWN;
		int maxFrequency = 0;
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > maxFrequency) {
				maxFrequency = getColorFrequency(color);
				result = color;
			}
		}
		return result;
	}

	/**
	 * Returns the share of each occurring color, e.g. "RED: 25.0%, GREEN:
	 * 75.0%" (empty for an empty assessment).
	 */
	public String toFormattedColorDistributionString() {
		List<String> parts = new ArrayList<>();
		int size = getSize();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				parts.add(color.name() + ": " + StringUtils.formatAsPercentage(getColorFrequency(color) / (double) size));
			}
		}
		return StringUtils.concat(parts, ", ");
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Assessment && Arrays.equals(frequencies, ((Assessment) obj).frequencies);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(frequencies);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toFormattedColorDistributionString();
	}
}
