/*
 * Supplies the audit perspective page, using the shared perspective base class.
 */
package com.melnevo.ui.audit;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the audit perspective. */
@ASolmeRioServiceDoc(description = "Displays the audit perspective.")
public class MelnevoAuditPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// BundleContext registers this page service only when the audit license check passes.
		return EMelnevoPerspective.AUDIT;
	}
}
