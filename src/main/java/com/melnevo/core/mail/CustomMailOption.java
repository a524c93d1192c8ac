package com.melnevo.core.mail;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Server option: custom templates of the mails (see {@link MailTemplateUtils}); empty templates mean the
 * built-in ones.
 */
@AOptionCategory(category = EOptionCategory.EMAIL, orderingHint = 120)
public class CustomMailOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The template of the welcome mail of registered users. */
	@AMultilineOption
	@AOptionFieldDescription(description = "HTML template of the welcome mail. Placeholders: {username}, {password}, {serverUrl}, {supportMail}")
	public String welcomeMailTemplate = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// any template is valid; unknown placeholders stay as they are
		return null;
	}
}
