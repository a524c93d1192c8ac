/*
 * The page of the projects perspective. It subclasses MelnevoPerspectiveBase and overrides only
 * the method that names its perspective type.
 */
package com.melnevo.ui.project;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the projects perspective. */
@ASolmeRioServiceDoc(description = "Displays the projects perspective.")
public class MelnevoProjectsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the projects perspective.
		return EMelnevoPerspective.PROJECTS;
	}
}
