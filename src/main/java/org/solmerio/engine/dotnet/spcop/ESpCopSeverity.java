package org.solmerio.engine.dotnet.spcop;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The severities of SPCop findings, with the assessment color of the findings. */
public enum ESpCopSeverity {

	/** Critical error. */
	CRITICAL_ERROR(ETrafficLightColor.RED),

	/** Error. */
	ERROR(ETrafficLightColor.RED),

	/** Critical warning. */
	CRITICAL_WARNING(ETrafficLightColor.YELLOW),

	/** Warning. */
	WARNING(ETrafficLightColor.YELLOW),

	/** Information. */
	INFORMATION(ETrafficLightColor.YELLOW);

	/** The assessment color of findings of this severity. */
	private final ETrafficLightColor color;

	/** Constructor. */
	ESpCopSeverity(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns {@link #color}. */
	public ETrafficLightColor getColor() {
		return color;
	}
}
