/*
 * The page of the metrics perspective. It subclasses MelnevoPerspectiveBase and overrides only the
 * method that names its perspective type.
 */
package com.melnevo.ui.metrics;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the metrics perspective. */
@ASolmeRioServiceDoc(description = "Displays the metrics perspective.")
public class MelnevoMetricsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the metrics perspective.
		return EMelnevoPerspective.METRICS;
	}
}
