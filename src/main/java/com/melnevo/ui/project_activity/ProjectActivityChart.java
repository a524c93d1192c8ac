/*
 * The project activity chart page. It is built on MelnevoPerspectiveBase like the perspective
 * pages, and its only override names its own perspective type.
 */
package com.melnevo.ui.project_activity;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the project activity chart. */
@ASolmeRioServiceDoc(description = "Displays the project activity chart.")
public class ProjectActivityChart extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the project activity chart type.
		return EMelnevoPerspective.PROJECT_ACTIVITY_CHART;
	}
}
