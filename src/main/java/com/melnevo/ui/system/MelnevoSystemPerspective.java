/*
 * Defines the system perspective page on the shared perspective base.
 */
package com.melnevo.ui.system;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the system perspective. */
@ASolmeRioServiceDoc(description = "Displays the system perspective.")
public class MelnevoSystemPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Besides the description, only this constant sets it apart from the other perspective
		// pages.
		return EMelnevoPerspective.SYSTEM;
	}
}
