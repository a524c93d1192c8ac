/*
 * The page of the dashboard perspective. It subclasses MelnevoPerspectiveBase and overrides only
 * the method that names its perspective type.
 */
package com.melnevo.ui.dashboard;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the dashboard perspective. */
@ASolmeRioServiceDoc(description = "Displays the dashboard perspective.")
public class MelnevoDashboardPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the dashboard perspective.
		return EMelnevoPerspective.DASHBOARD;
	}
}
