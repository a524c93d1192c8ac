package com.melnevo.core.authenticate.github;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;

/**
 * Server option (one per organization): a GitHub organization whose members log in with GitHub; their
 * names and e-mail addresses are synchronized from GitHub.
 */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 300)
public class GitHubOrganizationDescription extends ServerDescriptionBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the organization. */
	@AOptionFieldDescription(description = "The name of the GitHub organization")
	public String organization = "";

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(organization);
	}
}
