/*
 * Defines the tasks perspective page on the shared perspective base.
 */
package com.melnevo.ui.tasks;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the tasks perspective. */
@ASolmeRioServiceDoc(description = "Displays the tasks perspective.")
public class MelnevoTasksPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Returning the TASKS constant is the one override this page makes.
		return EMelnevoPerspective.TASKS;
	}
}
