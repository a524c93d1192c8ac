/*
 * Defines the tests perspective page on the shared perspective base.
 */
package com.melnevo.ui.tests;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the tests perspective. */
@ASolmeRioServiceDoc(description = "Displays the tests perspective.")
public class MelnevoTestsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This single override binds the page to the TESTS perspective type.
		return EMelnevoPerspective.TESTS;
	}
}
