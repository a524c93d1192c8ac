/*
 * The page of the code perspective. It subclasses MelnevoPerspectiveBase and overrides only the
 * method that names its perspective type.
 */
package com.melnevo.ui.code;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the code perspective. */
@ASolmeRioServiceDoc(description = "Displays the code perspective.")
public class MelnevoCodePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the code perspective.
		return EMelnevoPerspective.CODE;
	}
}
