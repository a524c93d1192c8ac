package com.melnevo.landing.registration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** Server option: whether users may register themselves on the landing page, and what they get. */
@AOptionCategory(category = EOptionCategory.REGISTRATION, orderingHint = 100)
public class RegistrationOptions implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether users may register. */
	@AOptionFieldDescription(description = "Whether users may register themselves")
	public boolean enabled = false;

	/** The API key of MailChimp, for subscribing registered users to the newsletters. */
	@APasswordOption
	@AOptionFieldDescription(description = "The MailChimp API key for newsletter subscriptions")
	public String mailChimpApiKey = "";

	/** The groups registered users join, separated by commas. */
	@AOptionFieldDescription(description = "Comma separated names of the groups registered users join")
	public String groups = "";

	/** Returns the names of the groups registered users join. */
	public List<String> getGroups() {
		List<String> result = new ArrayList<>();
		for (String group : groups.split(",")) {
			if (!StringUtils.isEmpty(group.trim())) {
				result.add(group.trim());
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// NOTHING TO VALIDATE
		return null;
	}
}
