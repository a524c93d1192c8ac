/*
 * Supplies the activity perspective page; the shared perspective base class does the work.
 */
package com.melnevo.ui.activity;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the activity perspective. */
@ASolmeRioServiceDoc(description = "Displays the activity perspective.")
public class MelnevoActivityPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This constant ties the page to the activity entry of EMelnevoPerspective.
		return EMelnevoPerspective.ACTIVITY;
	}
}
