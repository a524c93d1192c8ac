package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger that is scheduled at the commit of a forced rollback and logs a
 * warning.
 */
public class ForceRollbackTrigger extends PrivilegedTriggerBase {

	/** Logs a warning about the forced rollback. */
	@Override
	public void execute() {
		// A null scheduling commit would make the warning meaningless. ForceRollbackService always
		// supplies one from the query target.
		CCSMAssert
				.isNotNull(jobDescriptor.getSchedulingCommit(),
						"Should never be scheduled without commit!");
		getLogger().warn(
				"Previous rollback to "
						+ jobDescriptor.getSchedulingCommit()
						+ " was forced by user!");
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		// The trigger only writes one log line.
		return ETriggerCost.CHEAP;
	}
}
