/*
 * Supplies the architecture perspective page; the shared perspective base class does the work.
 */
package com.melnevo.ui.architecture;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the architecture perspective. */
@ASolmeRioServiceDoc(description = "Displays the architecture perspective.")
public class MelnevoArchitecturePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This constant ties the page to the architecture entry of EMelnevoPerspective.
		return EMelnevoPerspective.ARCHITECTURE;
	}
}
