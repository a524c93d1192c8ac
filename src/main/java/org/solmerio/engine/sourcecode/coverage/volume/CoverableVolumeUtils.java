package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Utility functions to manage the coverable volume filter.
 */
public class CoverableVolumeUtils {

	/** Checks if the given file should use the coverable volume filter. */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		// The toggle is checked first, so the path's language is only resolved when the filter is
		// enabled.
		return EFeatureToggle.BMW_COVERABLE_VOLUME_FILTER.isEnabled()
				&& ELanguage.fromPath(uniformPath) == ELanguage.CPP;
	}

}
