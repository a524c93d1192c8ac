package com.melnevo.core.mail;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Server option: whether notification mails are sent. */
@AOptionCategory(category = EOptionCategory.EMAIL, orderingHint = 110)
public class MailNotificationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether no mails are sent. */
	@AOptionFieldDescription(description = "Deactivate all e-mail notifications")
	public boolean isMailsDeactivated = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// NOTHING TO VALIDATE
		return null;
	}
}
